package unnamed

/**
 * Marks a method as an action that [DialogHelper] binds to the control or menu item whose key is
 * the method's name. `value`, `flag`, `enabled` and `flagRefs` name flags that must all be true for
 * the action to be enabled; `selected` names the flag that checks a toggle or check menu item.
 * The method returns Unit or a `Task`, which the helper runs.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class FxAction(
    val value: String = "",
    val flag: String = "",
    val enabled: String = "",
    val selected: String = "",
    val flagRefs: Array<String> = [],
)

/** An action enabled while `enabledIf` is true and `enabledIfNot` is false, shown while `visibleIf` is true. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class DialogAction(val enabledIf: String = "", val enabledIfNot: String = "", val visibleIf: String = "")

/** An action enabled while the flag `enabledBy` is true. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UiAction(val enabledBy: String = "")

/** An action that writes files; bound like [FxAction]. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class WriteAction

/** An action that works on a project; bound like [FxAction]. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ProjectAction

/** Result of [BaseDialog.apply]: close the dialog, or keep it open. */
enum class DialogResult { CLOSE, DO_NOT_CLOSE }
