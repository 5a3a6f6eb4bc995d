/*
 * Runs a session log upload once through a launcher supplied by the caller, and lets another
 * caller wait for it up to a timeout. start claims a one-time flag, then hands the launcher a task
 * that uploads and counts down the completion signal in a finally block. awaitCompletion blocks on
 * that signal only if start has claimed the flag.
 */
package unnamed

import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.logging.log4j.LogManager

class SessionLogUploader(
    private val timeout: Duration,
    private val launcher: ((() -> Unit) -> Unit),
    private val completion: CompletionSignal = CountDownSignal(),
    private val upload: () -> Unit = { SessionLogUpload().send() },
) {
    private val started = AtomicBoolean(false)

    fun start(): Boolean {
        // Only the first call launches; later calls return false.
        if (!started.compareAndSet(false, true)) {
            return false
        }
        try {
            launcher {
                try {
                    upload()
                } catch (e: Exception) {
                    log.warn(e) { "the session log could not be uploaded" }
                } finally {
                    completion.countDown()
                }
            }
        } catch (e: Exception) {
            log.warn(e) { "the session log upload could not be started" }
            // If launching throws, the task may never run, so counting down here keeps
            // awaitCompletion from waiting out the full timeout.
            completion.countDown()
        }
        return true
    }

    fun awaitCompletion() {
        if (!started.get()) {
            return
        }
        try {
            if (!completion.await(timeout)) {
                log.warn { "the session log upload did not finish within ${timeout.toSeconds()} seconds" }
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so callers further up still see it.
            Thread.currentThread().interrupt()
        }
    }

    companion object {


        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(javaClass)))
    }
}
