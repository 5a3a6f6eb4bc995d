/*
 * Places a popover 6 units below its anchor, or above it when below overflows the container and
 * above still fits. It is centred horizontally on the anchor and clamped inside the container.
 */
package unnamed

import javafx.geometry.Bounds

import kotlin.math.max
import kotlin.math.min

internal fun computePlacement(
    anchorBounds: Bounds,
    popoverWidth: Double,
    popoverHeight: Double,
    containerWidth: Double,
    containerHeight: Double,
): PopoverPlacement {
    val belowY = anchorBounds.maxY + 6.0
    val aboveY = anchorBounds.minY - 6.0 - popoverHeight
    val placeAbove = belowY + popoverHeight > containerHeight && aboveY >= 0.0
    val anchorY = if (placeAbove) aboveY else belowY

    val anchorCenterX = anchorBounds.minX + anchorBounds.width / 2.0
    val clampedX = (anchorCenterX - popoverWidth / 2.0)
        .coerceIn(0.0, max(0.0, containerWidth - popoverWidth))
    val clampedY = anchorY.coerceIn(0.0, max(0.0, containerHeight - popoverHeight))

    // Keeps the arrow at least 20 units from either edge, e.g. anchor centre 120, width 200, x 20
    // gives 100. Below width 40, both bounds become width/2.
    val arrowRelX = (anchorCenterX - clampedX)
        .coerceIn(min(20.0, popoverWidth / 2.0), max(popoverWidth - 20.0, popoverWidth / 2.0))

    return PopoverPlacement(clampedX, clampedY, arrowRelX, placeAbove)
}
