package unnamed

import java.nio.file.Path

/**
 * What an enabled puppet runs with.
 *
 * ffmpeg has no default and must be given as a path; headless defaults to true; the bind host
 * and port are null unless the operator set them.
 */
data class PuppetSettings(
	val ffmpegPath: Path,
	val headless: Boolean,
	val bindHost: String?,
	val bindPort: Int?
)
