package unnamed

import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/**
 * Decides whether a value of `DBSCHEMA_AI_PUPPET_FFMPEG` names an ffmpeg binary the puppet can
 * use. The path must name the ffmpeg executable itself, not a shim that calls it.
 */
internal class FfmpegValidator(
    private val probeFunction: (Path) -> ProbeOutcome = FfmpegProbe()::probe,
) {

    /**
     * Fails with a [PuppetException] when [executable] cannot be used.
     */
    fun validate(executable: Path) {
        // The file checks run first, so nothing is executed unless it is an executable regular
        // file.
        checkExecutable(executable)
        checkProbeResult(executable)
    }

    private fun checkExecutable(executable: Path) {
        val variable = "DBSCHEMA_AI_PUPPET_FFMPEG"
        // Files.exists follows links, so a broken symlink also counts as nothing existing.
        if (!Files.exists(executable)) {
            throw PuppetException("$variable points to \"$executable\", where nothing exists")
        }
        if (!Files.isRegularFile(executable)) {
            throw PuppetException("$variable points to \"$executable\", which is a directory or another special file rather than an executable")
        }
        if (!Files.isExecutable(executable)) {
            throw PuppetException("$variable points to \"$executable\", which lacks execute permission")
        }
        // a .cmd or .bat shim is refused; the variable has to name the executable itself
        val name = executable.fileName?.toString().orEmpty().lowercase()
        // The name is lowercased, so FFMPEG.CMD is refused too. A path with no file name gives an
        // empty name, which matches nothing.
        if (shimExtensions.any { name.endsWith(it) }) {
            throw PuppetException("$variable points to \"$executable\": a .cmd or .bat shim cannot be used, name the ffmpeg executable itself")
        }
    }

    private fun checkProbeResult(executable: Path) {
        // the binary is asked for its encoder list
        when (val outcome = probeFunction(executable)) {
            is Failed -> throw PuppetException("ffmpeg at \"$executable\" failed to run $encoderCommand: ${outcome.reason}")
            is TimedOut -> throw PuppetException("ffmpeg at \"$executable\" left $encoderCommand unanswered for ${describeSeconds(outcome.after)}")
            is Completed -> {
                // A nonzero exit is reported before the output is looked at.
                if (outcome.exitCode != 0) {
                    throw PuppetException("ffmpeg at \"$executable\" answered $encoderCommand with exit status ${outcome.exitCode}")
                }
                // Output holding only whitespace is treated as no output.
                if (outcome.output.isBlank()) {
                    throw PuppetException("ffmpeg at \"$executable\" answered $encoderCommand with no output, so it is not an ffmpeg")
                }
                // the encoder list has to name libwebp_anim
                if (!LIBWEBP_ANIM.containsMatchIn(outcome.output)) {
                    throw PuppetException("ffmpeg at \"$executable\" does not list the libwebp_anim encoder ($encoderCommand); a build with libwebp support is required")
                }
            }
        }
    }

    private fun describeSeconds(timeout: Duration): String {
        val millis = timeout.toMillis()
        // For example, 10000 ms gives "10 seconds", 1000 ms gives "1 second", and 1500 ms gives
        // "1.5 seconds". Anything below a millisecond is dropped.
        val seconds = if (millis % 1000 == 0L) {
            (millis / 1000).toString()
        } else {
            BigDecimal.valueOf(millis, 3).stripTrailingZeros().toPlainString()
        }
        return if (seconds == "1") "1 second" else "$seconds seconds"
    }

    companion object {
        /**
         * These are compared against the lowercased file name, so they must stay lowercase.
         */
        private val shimExtensions = listOf(".cmd", ".bat")

        /**
         * Matches libwebp_anim as a whole word, so a name that merely contains it does not count.
         */
        private val LIBWEBP_ANIM = Regex("""\blibwebp_anim\b""")
    }
}
