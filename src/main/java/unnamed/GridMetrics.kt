package unnamed

/** Carries the grid parameters. */
class GridMetrics(val kind: SheetGrid2, val originX: Double, val originY: Double, val spacingX: Double, val spacingY: Double) {
}
