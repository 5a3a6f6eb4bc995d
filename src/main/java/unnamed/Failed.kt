package unnamed

/**
 * ffmpeg could not be run or waited for.
 */
internal data class Failed(val reason: String) : ProbeOutcome
