package unnamed

/** One column or row of a [SheetGrid]: its [size] and the minimum [pixels] it never drops below. */
class SheetTrack(var size: TrackSize, val pixels: Double = 0.0)
