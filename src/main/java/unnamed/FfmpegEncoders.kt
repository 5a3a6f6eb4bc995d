package unnamed

/*
 * The single definition of the command the puppet runs to fingerprint an ffmpeg build. The
 * probe and the validator both refer to these, so the command reported in an error message is
 * the one that was run.
 */

internal val encoderArgs = listOf("-hide_banner", "-encoders")

/**
 * This reads "ffmpeg -hide_banner -encoders", with the literal name ffmpeg rather than the probed
 * path.
 */
internal val encoderCommand = (listOf("ffmpeg") + encoderArgs).joinToString(" ")
