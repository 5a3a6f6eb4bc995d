package unnamed

/** Carries the grid parameters. */
class GridMetrics(val tracks: SheetTrackGeometry, val originX: Double, val originY: Double, val width: Double, val height: Double) {
}
