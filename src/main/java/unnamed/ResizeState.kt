package unnamed

/**
 * Transient state tracking an in-progress resize drag and direction of the window.
 */
data class ResizeState(
    var resizeTop: Boolean = false,
    var resizeLeft: Boolean = false,
    var resizeBottom: Boolean = false,
    var resizeRight: Boolean = false,
    var initialX: Double = 0.0,
    var initialY: Double = 0.0,
    var initialWidth: Double = 0.0,
    var initialHeight: Double = 0.0
) {
    val isIdle: Boolean
        get() = !(resizeRight || resizeBottom || resizeTop || resizeLeft)

    /**
     * True for the top or bottom edge alone; any corner, such as top with left, gives false.
     */
    val isVerticalEdgeOnly: Boolean
        get() = (resizeTop || resizeBottom) && !(resizeLeft || resizeRight)
}
