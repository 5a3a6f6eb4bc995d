package unnamed

/** The tip files under the tips resource folder. */
enum class TipsCategory(val file: String) {
    QuickTour("QuickTour.properties"),
    Tips("DbsTips.properties"),
}
