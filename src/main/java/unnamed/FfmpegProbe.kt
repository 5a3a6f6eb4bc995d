package unnamed

import java.io.IOException
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs the probe command and waits for it within [timeout].
 */
internal class FfmpegProbe(private val timeout: Duration = Duration.ofSeconds(10)) {

    fun probe(executable: Path): ProbeOutcome {
        val process = try {
            // Stderr is merged into stdout so that one reader drains both.
            ProcessBuilder(listOf(executable.toString()) + encoderArgs)
                .redirectErrorStream(true)
                .start()
        } catch (e: IOException) {
            return Failed(e.message ?: e.toString())
        }
        // Draining starts before the wait, so a full pipe cannot stall ffmpeg until the timeout.
        val output = readOutputAsync(process)
        try {
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                return TimedOut(timeout)
            }
            val exitCode = process.exitValue()
            return Completed(exitCode, output.get(OUTPUT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS))
        } catch (e: TimeoutException) {
            // ffmpeg exited, but its output is still open
            process.destroyForcibly()
            return Failed("ffmpeg exited but kept its output open for more than ${OUTPUT_TIMEOUT.toSeconds()} seconds")
        } catch (e: InterruptedException) {
            process.destroyForcibly()
            // The interrupt flag is restored so callers further up still see the interruption.
            Thread.currentThread().interrupt()
            return Failed("the thread waiting for ffmpeg was interrupted")
        }
    }

    /**
     * Drains the output on a background daemon thread.
     */
    private fun readOutputAsync(process: Process): CompletableFuture<String> {
        val done = CompletableFuture<String>()
        // A daemon thread cannot keep the JVM alive when the stream never closes.
        Thread({
            val output = try {
                process.inputStream.bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                // a failed read counts as empty output
                ""
            }
            // An IOException still completes the future, with empty output.
            done.complete(output)
        }, "ffmpeg-encoders-probe")
            .apply { isDaemon = true }
            .start()
        return done
    }

    companion object {
        /** Grace period for the output once the process has exited. */
        private val OUTPUT_TIMEOUT: Duration = Duration.ofSeconds(2)
    }
}
