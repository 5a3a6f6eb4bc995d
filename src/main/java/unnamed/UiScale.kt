package unnamed

/** The size class of the UI, from the "UIScaling" setting (see [DialogHelper.uiScale]). */
enum class UiScale { Small, Large }
