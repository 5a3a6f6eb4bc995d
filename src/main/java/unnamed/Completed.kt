package unnamed

/**
 * ffmpeg ran to completion. Besides the [exitCode], the [output] has to be inspected as well.
 */
internal data class Completed(val exitCode: Int, val output: String) : ProbeOutcome
