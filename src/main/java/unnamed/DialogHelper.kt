package unnamed

import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javafx.application.Platform
import javafx.concurrent.Task
import javafx.concurrent.WorkerStateEvent
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBase
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.Dialog
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.Labeled
import javafx.scene.control.Menu
import javafx.scene.control.MenuButton
import javafx.scene.control.MenuItem
import javafx.scene.control.RadioButton
import javafx.scene.control.RadioMenuItem
import javafx.scene.control.Separator
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.scene.control.Toggle
import javafx.scene.control.ToggleButton
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Region
import javafx.stage.Window
import kotlin.reflect.KClass

/**
 * Binds texts, controls and actions of one owner class.
 *
 * Texts come from the plain properties file `<package>/<ClassName>.properties` of the owner class
 * (then of its superclasses, then `unnamed/DialogHelper.properties`), with `{0}`, `{1}`... replaced
 * by the arguments. A control built from a key takes its id from the key and its text, tooltip and
 * icon from `<key>.text`, `<key>.tooltip` and `<key>.icon`. When the owner has a method of the same
 * name (a trailing `$` of the key dropped) marked with [FxAction] or one of the other action
 * annotations, the control runs it; a `Task` the method returns is run on [primaryExecutor].
 * Named flags enable, disable, show or check the bound controls each time [updateFlags] is called.
 */
class DialogHelper(val ownerClass: KClass<*>, val owner: Any) {

    private val texts: List<Properties> = loadTexts(ownerClass.java)
    private var group: String? = null
    private val flags = LinkedHashMap<String, ComputedBooleanProperty>()
    private val bindings = ArrayList<Binding>()
    private val actions = HashMap<String, Method?>()
    private val controls = ArrayList<Node>()

    /** A control or menu item bound to an action, with the flags its annotation names. */
    private class Binding(val target: Any, val rule: ActionRule)

    /** The flags one action annotation names. */
    internal class ActionRule(
        val enabledIf: List<String>,
        val enabledIfNot: List<String>,
        val visibleIf: List<String>,
        val selected: String?,
    )

    // ---------------------------------------------------------------- texts

    /** Looks up texts under `<name>.<key>` before `<key>`; null looks up plain keys only. */
    fun setVariant(name: String?) {
        group = name?.takeIf { it.isNotEmpty() }
    }

    fun variant(name: String?) = setVariant(name)

    fun useGroup(name: String?) = setVariant(name)

    /** The text stored under [key], or null. */
    fun getTextOrNull(key: String): String? {
        group?.let { g -> find("$g.$key")?.let { return it } }
        return find(key)
    }

    fun textOrNull(key: String): String? = getTextOrNull(key)

    private fun find(key: String): String? = texts.firstNotNullOfOrNull { it.getProperty(key) }

    /**
     * The text under [key], else under `<key>.text`, else [key] itself (so a caller may pass a
     * plain sentence), with the arguments put in place of `{0}`, `{1}`...
     */
    fun text(key: String, vararg args: Any?): String {
        val raw = getTextOrNull(key) ?: (if (key.endsWith(".text")) null else getTextOrNull("$key.text")) ?: key
        return format(raw, *args)
    }

    fun getText(key: String, vararg args: Any?): String = text(key, *args)
    fun message(key: String, vararg args: Any?): String = text(key, *args)
    fun localize(key: String, vararg args: Any?): String = text(key, *args)
    fun getString(key: String, vararg args: Any?): String = text(key, *args)

    private fun labelText(key: String, args: Array<out Any?>): String? =
        getTextOrNull("$key.text")?.let { format(it, *args) } ?: getTextOrNull(key)?.let { format(it, *args) }

    // ---------------------------------------------------------------- labels

    /** A label with the text, tooltip and icon of [key]; its id is [key]. */
    fun label(key: String, vararg args: Any?): Label = configure(Label(), key, args)

    fun localizedLabel(key: String): Label = label(key)
    fun localizeLabel(key: String): Label = label(key)
    fun textLabel(key: String): Label = label(key)
    fun fieldLabel(key: String): Label = label(key).also { it.styleClass.add("form-label") }
    fun messageLabel(key: String): Label = label(key).also { it.isWrapText = true }
    fun paragraph(key: String): Label = label(key).also { it.isWrapText = true }

    /** The text of [key] as rich text when it holds HTML tags, else as a wrapped label. */
    fun formattedLabel(key: String, vararg args: Any?): Node {
        val text = labelText(key, args) ?: key
        return if (text.contains('<')) HtmlLabel(text, false).also { it.id = key } else label(key, *args).also { it.isWrapText = true }
    }

    // ---------------------------------------------------------------- controls

    /** A button for [key]; it runs [handler] if given, else the owner's action of that name. */
    fun button(key: String, handler: (() -> Unit)? = null): Button {
        val button = configure(Button(), key, emptyArray())
        if (handler != null) button.onAction = EventHandler { handler() } else bind(button, key)
        return button
    }

    fun createButton(key: String, actionInvoker: (() -> Unit)? = null): Button = button(key, actionInvoker)

    fun buttons(vararg keys: String): List<Button> = keys.map { button(it) }

    fun link(key: String, handler: (() -> Unit)? = null): Hyperlink {
        val link = configure(Hyperlink(), key, emptyArray())
        if (handler != null) link.onAction = EventHandler { handler() } else bind(link, key)
        return link
    }

    fun linkButton(key: String): Hyperlink = link(key)

    fun radioButton(key: String, selected: Boolean = false): RadioButton =
        configure(RadioButton(), key, emptyArray()).also { it.isSelected = selected; bind(it, key) }

    fun checkBox(key: String, selected: Boolean = false): CheckBox =
        configure(CheckBox(), key, emptyArray()).also { it.isSelected = selected; bind(it, key) }

    fun createCheckBox(key: String, selected: Boolean = false): CheckBox = checkBox(key, selected)

    fun toggleButton(key: String, selected: Boolean = false): ToggleButton =
        configure(ToggleButton(), key, emptyArray()).also { it.isSelected = selected; bind(it, key) }

    fun toggle(key: String): ToggleButton = toggleButton(key, false)

    /** A menu button for [key]; its items are added by the caller. */
    fun menuButton(key: String, bindAction: Boolean = false): MenuButton =
        configure(MenuButton(), key, emptyArray()).also { if (bindAction) bind(it, key) }

    fun textField(key: String): TextField = TextField().also {
        it.id = key
        it.promptText = getTextOrNull("$key.prompt")
        getTextOrNull("$key.tooltip")?.let { t -> it.tooltip = tooltipFor(t) }
    }

    fun textArea(key: String): TextArea = TextArea().also {
        it.id = key
        it.promptText = getTextOrNull("$key.prompt")
        getTextOrNull("$key.tooltip")?.let { t -> it.tooltip = tooltipFor(t) }
    }

    fun separator(key: String): Node = Separator(Orientation.HORIZONTAL).also { it.id = key }

    /** The icon name of [key]: the value of `<key>.icon`, else the key. */
    fun iconOf(key: String): String = getTextOrNull("$key.icon") ?: key

    /** The icon of [key], or null when the resources name none. */
    fun iconNode(key: String): Node? = getTextOrNull("$key.icon")?.let { iconFor(it) }

    /** The icon of [key]; a blank placeholder when the resources name none. */
    fun icon(key: String): Node = iconNode(key) ?: placeholder(key)

    /** A label for [key] showing its text and icon, or only the icon when it has no text. */
    fun node(key: String): Node = Label(labelText(key, emptyArray()), iconNode(key)).also {
        it.id = key
        getTextOrNull("$key.tooltip")?.let { t -> it.tooltip = tooltipFor(t) }
    }

    /** The control for [key]: a text field for a key ending in "Field", else [node]. */
    fun lookup(key: String): Node = if (key.endsWith("Field")) textField(key) else node(key)

    /** A [CardButton] for [key]. */
    fun card(key: String, vararg args: String): CardButton = CardButton(this, key, *args)

    /** A card for the action [name]. */
    fun getAction(name: String): CardButton = card(name)

    /** The handler that runs the owner's action [name], or null if the owner has none. */
    fun actionHandler(name: String): EventHandler<ActionEvent>? =
        findAction(actionKey(this, name))?.let { method -> EventHandler { invoke(method) } }

    // ---------------------------------------------------------------- menus

    fun menu(key: String): Menu = Menu(labelText(key, emptyArray()) ?: key, iconNode(key)).also { it.id = key }

    /** A menu item for [key] running [handler]. */
    fun menuItem(key: String, vararg args: Any?, handler: () -> Unit): MenuItem =
        configureItem(MenuItem(), key, args).also { it.onAction = EventHandler { handler() } }

    fun createMenuItem(key: String, handler: () -> Unit): MenuItem = menuItem(key, handler = handler)

    /** A menu item bound to the owner's action [key]; a check item when the action has a `selected` flag. */
    fun actionMenuItem(key: String): MenuItem {
        val method = findAction(actionKey(this, key))
        val item = if (method != null && ruleOf(method).selected != null) CheckMenuItem() else MenuItem()
        configureItem(item, key, emptyArray())
        bind(item, key)
        return item
    }

    /** Menu items bound to the owner's actions; "separator" gives a separator. */
    fun menuItems(vararg names: String): List<MenuItem> =
        names.map { if (it == "separator") SeparatorMenuItem() else actionMenuItem(it) }

    // ---------------------------------------------------------------- existing controls

    /** Sets the text, tooltip and icon of [key] on [button]; binds it to the action when [bindAction]. */
    fun configure(button: Labeled, key: String, bindAction: Boolean, showText: Boolean = true): Labeled {
        configure(button, key, emptyArray())
        if (!showText) button.text = null
        if (bindAction) bind(button, key)
        return button
    }

    fun configureButton(key: String, button: Labeled, bindAction: Boolean): Labeled = configure(button, key, bindAction)

    fun localize(key: String, labeled: Labeled, bindAction: Boolean): Labeled = configure(labeled, key, bindAction)

    /** Binds [node] and its descendants with ids to the owner's actions of the same names, now and on [layoutComponents]. */
    fun addControl(node: Node) {
        controls.add(node)
        bindTree(node)
    }

    private fun bindTree(node: Node) {
        if (node.id != null && (node is ButtonBase)) bind(node, node.id)
        if (node is javafx.scene.Parent) node.childrenUnmodifiable.forEach { bindTree(it) }
    }

    /** Sets the title and header of [dialog] from `<key>.title` and `<key>.header`. */
    fun initDialog(dialog: Dialog<*>, key: String) {
        getTextOrNull("$key.title")?.let { dialog.title = format(it) }
        getTextOrNull("$key.header")?.let { dialog.headerText = format(it) }
        if (dialog.title == null) dialog.title = text(key)
    }

    // ---------------------------------------------------------------- binding

    private fun <T : Labeled> configure(control: T, key: String, args: Array<out Any?>): T {
        control.id = nodeId(this, key)
        labelText(key, args)?.let { control.text = it }
        getTextOrNull("$key.tooltip")?.let { control.tooltip = tooltipFor(format(it, *args)) }
        iconNode(key)?.let { control.graphic = it }
        return control
    }

    private fun <T : MenuItem> configureItem(item: T, key: String, args: Array<out Any?>): T {
        item.id = key
        item.text = labelText(key, args) ?: key
        iconNode(key)?.let { item.graphic = it }
        return item
    }

    /** Makes [target] (a button base or a menu item) run the owner's action for [key], if any. */
    internal fun bind(target: Any, key: String) {
        val method = findAction(actionKey(this, key)) ?: return
        val handler = EventHandler<ActionEvent> { invoke(method) }
        when (target) {
            is ButtonBase -> target.onAction = handler
            is MenuItem -> target.onAction = handler
            else -> return
        }
        bindings.removeIf { it.target === target }
        bindings.add(Binding(target, ruleOf(method)))
    }

    private fun findAction(name: String): Method? = actions.getOrPut(name) {
        generateSequence<Class<*>>(owner.javaClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull { m -> m.name == name && m.parameterCount == 0 && ACTION_TYPES.any { m.isAnnotationPresent(it) } }
            ?.also { it.isAccessible = true }
    }

    /** Runs the owner's action [name] as a click would. */
    fun invokeAction(name: String) {
        findAction(actionKey(this, name))?.let { invoke(it) } ?: throw IllegalArgumentException("No action $name in ${ownerClass.simpleName}")
    }

    private fun invoke(method: Method) {
        val result = try {
            method.invoke(owner)
        } catch (e: InvocationTargetException) {
            log.error(e.cause ?: e) { "Action ${method.name} failed" }
            showError(getScene(), e.cause ?: e)
            return
        }
        if (result is Task<*>) runTask(result)
    }

    // ---------------------------------------------------------------- flags

    /** Registers the flag [name], computed by [supplier] each time the flags are updated. */
    fun addFlag(name: String, supplier: () -> Boolean) {
        flags[name] = ComputedBooleanProperty(supplier)
    }

    fun flag(name: String, supplier: () -> Boolean) = addFlag(name, supplier)
    fun registerFlag(name: String, supplier: () -> Boolean) = addFlag(name, supplier)
    fun registerAction(name: String, supplier: () -> Boolean) = addFlag(name, supplier)

    /** The last computed value of the flag [name]; true for a flag nobody registered. */
    fun isFlag(name: String): Boolean = flags[name]?.get() ?: true

    /** Computes every flag again and enables, shows and checks the bound controls accordingly. */
    fun updateFlags() {
        flags.values.forEach { it.refresh() }
        for (binding in bindings) {
            val rule = binding.rule
            val enabled = rule.enabledIf.all { isFlag(it) } && rule.enabledIfNot.none { flags[it]?.get() ?: false }
            val visible = rule.visibleIf.all { isFlag(it) }
            when (val t = binding.target) {
                is Node -> {
                    t.isDisable = !enabled
                    if (rule.visibleIf.isNotEmpty()) { t.isVisible = visible; t.isManaged = visible }
                    if (rule.selected != null && t is Toggle) t.isSelected = isFlag(rule.selected)
                }
                is MenuItem -> {
                    t.isDisable = !enabled
                    if (rule.visibleIf.isNotEmpty()) t.isVisible = visible
                    if (rule.selected != null) {
                        when (t) {
                            is CheckMenuItem -> t.isSelected = isFlag(rule.selected)
                            is RadioMenuItem -> t.isSelected = isFlag(rule.selected)
                        }
                    }
                }
            }
        }
    }

    fun refreshFlags() = updateFlags()
    fun refresh() = updateFlags()
    fun finish() = updateFlags()
    fun complete() = updateFlags()

    /** Binds the controls added with [addControl] again (they may have new children) and updates the flags. */
    fun layoutComponents() {
        controls.forEach { bindTree(it) }
        updateFlags()
    }

    // ---------------------------------------------------------------- tasks

    /** Runs [task] on [primaryExecutor]; a failure is shown in an error dialog. Null does nothing. */
    fun runTask(task: Task<*>?) {
        if (task == null) return
        val previous = task.onFailed
        // A task whose own failed() reports the failure gets no second dialog.
        val reportsItself = generateSequence<Class<*>>(task.javaClass) { it.superclass }.takeWhile { it != Task::class.java }
            .any { type -> type.declaredMethods.any { it.name == "failed" && it.parameterCount == 0 } }
        task.onFailed = EventHandler<WorkerStateEvent> { e ->
            previous?.handle(e)
            task.exception?.let { ex ->
                log.error(ex) { "Task ${task.javaClass.simpleName} failed" }
                if (!reportsItself) showError(getScene(), ex)
            }
        }
        primaryExecutor().execute(DialogIdTracker.bindDialogContext(task))
    }

    fun execute(task: Task<*>?) = runTask(task)

    // ---------------------------------------------------------------- dialogs

    fun dialogId(): String = ownerClass.simpleName ?: "dialog"

    /** The scene of the owner (a scene, a node, a dialog or a window), or null. */
    fun getScene(): Scene? = sceneOf(owner)

    fun showInfo(scene: Any?, key: String) = message(scene, Alert.AlertType.INFORMATION, key)
    fun showInformation(scene: Any?, key: String) = showInfo(scene, key)
    fun showMessage(scene: Any?, keyOrText: String) = showInfo(scene, keyOrText)
    fun showNotification(scene: Any?, text: String) = showInfo(scene, text)
    fun showToast(scene: Any?, key: String) = showInfo(scene, key)
    fun alert(scene: Any?, key: String) = message(scene, Alert.AlertType.WARNING, key)

    fun showError(scene: Any?, keyOrText: String) = message(scene, Alert.AlertType.ERROR, keyOrText)

    fun showError(scene: Any?, error: Throwable?) =
        if (error == null) showError(scene, "error.title") else showErrorDetails(scene, error.localizedMessage ?: error.toString(), error)

    fun showException(scene: Any?, error: Throwable?) = showError(scene, error)

    /** An error dialog with [message] and the stack trace of [error] in its expandable part. */
    fun showErrorDetails(scene: Any?, message: String?, error: Throwable) = onFx {
        val alert = createAlert(scene, message ?: error.toString(), Alert.AlertType.ERROR)
        val trace = java.io.StringWriter().also { error.printStackTrace(java.io.PrintWriter(it)) }.toString()
        alert.dialogPane.expandableContent = TextArea(trace).apply { isEditable = false }
        alert.showAndWait()
    }

    private fun message(scene: Any?, type: Alert.AlertType, key: String) = onFx {
        createAlert(scene, key, type).showAndWait()
    }

    /** An alert owned by the window of [owner], titled and worded from [key] with [args]. */
    fun createAlert(owner: Any?, key: String, type: Alert.AlertType, vararg args: Any?): AlertDialog {
        val alert = AlertDialog(type)
        windowOf(owner)?.let { alert.initOwner(it) }
        alert.title = getTextOrNull("$key.title") ?: text(type.name.lowercase() + ".title")
        alert.headerText = getTextOrNull("$key.header")?.let { format(it, *args) }
        alert.contentText = text(key, *args)
        return alert
    }

    /** Asks the user to confirm [message] (a key or a text); true for OK. */
    fun confirm(scene: Any?, message: String, title: String? = null): Boolean {
        val alert = createAlert(scene, message, Alert.AlertType.CONFIRMATION)
        if (title != null) alert.title = title
        return alert.showAndWait().orElse(ButtonType.CANCEL).buttonData == ButtonType.OK.buttonData
    }

    fun confirm(scene: Any?, key: String, type: Alert.AlertType, vararg args: Any?): Boolean =
        createAlert(scene, key, type, *args).showAndWait().orElse(ButtonType.CANCEL).buttonData == ButtonType.OK.buttonData

    fun askText(scene: Any?, prompt: String): String? = askTextWithDefault(scene, prompt, "")

    /** A text the user enters, or null when cancelled. */
    fun askTextWithDefault(scene: Any?, prompt: String, default: String?): String? {
        val dialog = TextInputDialog(default ?: "")
        windowOf(scene)?.let { dialog.initOwner(it) }
        dialog.title = text("prompt.title")
        dialog.headerText = null
        dialog.contentText = text(prompt)
        return dialog.showAndWait().orElse(null)
    }

    fun promptText(scene: Any?, key: String, default: String?): String? = askTextWithDefault(scene, key, default)

    // ---------------------------------------------------------------- helpers

    private fun iconFor(name: String): Node {
        val path = name.removePrefix("/")
        val url = ownerClass.java.classLoader?.getResource(path) ?: DialogHelper::class.java.classLoader.getResource(path)
        return if (url != null) ImageView(Image(url.toExternalForm())) else placeholder(name)
    }

    private fun placeholder(name: String): Node = Region().also {
        it.styleClass.addAll("icon", name.substringAfterLast('/').substringBefore('.'))
        it.setPrefSize(16.0, 16.0)
    }

    private fun onFx(block: () -> Unit) {
        if (Platform.isFxApplicationThread()) block() else Platform.runLater(block)
    }

    companion object {
        private val log = LogWrapper(org.apache.logging.log4j.LogManager.getLogger(loggerNameOf(DialogHelper::class.java)))

        private val ACTION_TYPES = listOf(
            FxAction::class.java, DialogAction::class.java, UiAction::class.java,
            WriteAction::class.java, ProjectAction::class.java,
        )

        private val primary: ExecutorService by lazy { executor("primary") }
        private val secondary: ExecutorService by lazy { executor("secondary") }

        private fun executor(name: String): ExecutorService {
            val count = AtomicInteger()
            return Executors.newCachedThreadPool { r ->
                Thread(r, "$name-task-${count.incrementAndGet()}").also { it.isDaemon = true }
            }
        }

        /** The executor that runs the tasks of actions. */
        @JvmStatic fun primaryExecutor(): ExecutorService = primary

        /** A second executor for background work that must not wait behind the actions' tasks. */
        @JvmStatic fun secondaryExecutor(): ExecutorService = secondary

        /** The tooltip factory: `tooltips.create(text)`. */
        @JvmField val tooltips = TooltipFactory()
        @JvmField val factory = tooltips

        class TooltipFactory {
            fun create(text: String?): Tooltip = UiHelper.createTooltip(text)
            fun createTooltip(text: String?): Tooltip = create(text)
        }

        @JvmStatic fun tooltipFor(text: String?): Tooltip = UiHelper.createTooltip(text)

        @JvmStatic fun tooltip(text: String?): Tooltip = UiHelper.createTooltip(text)

        @JvmStatic fun setHelpTooltip(control: javafx.scene.control.Control, text: String?) = UiHelper.setHelpTooltip(control, text)

        /** The UI scale from the setting "UIScaling": below 100% is Small. */
        @JvmStatic fun uiScale(): UiScale {
            val percent = AppSettings.getString("UIScaling", "100%").removeSuffix("%").trim().toIntOrNull() ?: 100
            return if (percent < 100) UiScale.Small else UiScale.Large
        }

        /** The action a key names: the key without a trailing `$`. */
        @JvmStatic fun actionKey(helper: DialogHelper, key: String): String = key.removeSuffix("$")

        /** The node id of a key: the key without a trailing `$`. */
        @JvmStatic fun nodeId(helper: DialogHelper, key: String): String = key.removeSuffix("$")

        @JvmStatic fun bindAction(helper: DialogHelper, button: ButtonBase, action: String) = helper.bind(button, action)

        @JvmStatic fun showInfo(helper: DialogHelper, scene: Any?, text: String) = helper.showInfo(scene, text)

        @JvmStatic fun runTask(helper: DialogHelper, task: Task<*>?) = helper.runTask(task)

        /** Replaces `{0}`, `{1}`... in [text] by the arguments. */
        @JvmStatic fun format(text: String, vararg args: Any?): String {
            if (args.isEmpty()) return text
            var result = text
            args.forEachIndexed { i, a -> result = result.replace("{$i}", a?.toString() ?: "") }
            return result
        }

        internal fun ruleOf(method: Method): ActionRule {
            method.getAnnotation(FxAction::class.java)?.let { a ->
                val names = (listOf(a.value, a.flag, a.enabled) + a.flagRefs).filter { it.isNotEmpty() }
                return ActionRule(names, emptyList(), emptyList(), a.selected.takeIf { it.isNotEmpty() })
            }
            method.getAnnotation(DialogAction::class.java)?.let { a ->
                return ActionRule(listOf(a.enabledIf).filter { it.isNotEmpty() }, listOf(a.enabledIfNot).filter { it.isNotEmpty() },
                    listOf(a.visibleIf).filter { it.isNotEmpty() }, null)
            }
            method.getAnnotation(UiAction::class.java)?.let { a ->
                return ActionRule(listOf(a.enabledBy).filter { it.isNotEmpty() }, emptyList(), emptyList(), null)
            }
            return ActionRule(emptyList(), emptyList(), emptyList(), null)
        }

        private fun loadTexts(type: Class<*>): List<Properties> {
            val classes = generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }.toList() + DialogHelper::class.java
            return classes.distinct().mapNotNull { c ->
                c.getResourceAsStream(c.simpleName + ".properties")?.use { input ->
                    Properties().also { it.load(InputStreamReader(input, StandardCharsets.UTF_8)) }
                }
            }
        }

        /** The scene of a scene, node, dialog or window. */
        @JvmStatic fun sceneOf(x: Any?): Scene? = when (x) {
            is Scene -> x
            is Node -> x.scene
            is Dialog<*> -> x.dialogPane.scene
            is Window -> x.scene
            else -> null
        }

        /** The window of a scene, node, dialog or window. */
        @JvmStatic fun windowOf(x: Any?): Window? = when (x) {
            is Window -> x
            is Dialog<*> -> x.dialogPane.scene?.window
            else -> sceneOf(x)?.window
        }
    }
}
