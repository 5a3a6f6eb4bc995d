package unnamed

import java.time.Duration

/**
 * ffmpeg did not exit within [after].
 */
internal data class TimedOut(val after: Duration) : ProbeOutcome
