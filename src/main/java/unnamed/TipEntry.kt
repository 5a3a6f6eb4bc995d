package unnamed

/**
 * One tip or tour step read by [TipParser]: [text] is a tip's HTML body, [intro] a step's text;
 * [section] is the chapter carried from the last tip that started one.
 */
data class TipEntry(
    val text: String?,
    val heading: String?,
    val chapter: String?,
    val section: String?,
    val intro: String?,
    val mediaPath: String?,
    val pins: List<TipItem>,
    val tryAction: TipTry?,
)

/** A pin's place on a tip image, in percent of its width and height. */
data class PinPosition(val x: Double, val y: Double)

/** A tip image on the classpath and its scale (2 for an @2x image). */
data class ImageSource(val url: java.net.URL, val scale: Int)

/** Where a [TipPopover] goes: its top left, the arrow's x within it, and whether it sits above its anchor. */
data class PopoverPlacement(val x: Double, val y: Double, val arrowX: Double, val arrowDown: Boolean)
