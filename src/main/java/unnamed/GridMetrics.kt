package unnamed

/** Carries the grid parameters. */
class GridMetrics(val kind: SheetTrackGeometry, val originX: Double, val originY: Double, val spacingX: Double, val spacingY: Double) {
}
