/*
 * Logs one thread dump from a daemon timer thread, off the JavaFX thread: construction schedules a
 * ThreadDumpTask at once, and dumpJavaThreads cancels the timer, then logs each thread's state,
 * lock and stack.
 */
package unnamed

import java.lang.management.ManagementFactory
import java.util.Timer
import javafx.scene.Scene
import org.apache.logging.log4j.LogManager

/** Writes a dump of the program's threads to the log, off the JavaFX thread (the "Output logs" action of [scene]'s window). */
class ThreadDumper(private val scene: Scene) {
    /**
     * Daemon, so a pending dump never keeps the JVM alive.
     */
    private val timer = Timer("thread dump", true)

    init {
        timer.schedule(ThreadDumpTask(this), 0)
    }

    fun dumpJavaThreads() {
        // Cancelling lets the current task finish, but any later schedule on this timer throws
        // IllegalStateException.
        timer.cancel()
        // Both trues also report locked monitors and synchronizers.
        val threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)
        log.info {
            buildString {
                append("thread dump of ${threads.size} threads\n")
                for (info in threads) {
                    append("\"${info.threadName}\" #${info.threadId} ${info.threadState}")
                    // Null when the thread waits on no lock.
                    info.lockName?.let { append(" on $it") }
                    info.lockOwnerName?.let { append(" owned by \"$it\"") }
                    append('\n')
                    for (frame in info.stackTrace) append("    at ").append(frame).append('\n')
                }
            }
        }
    }

    private companion object {
        val log = LogWrapper(LogManager.getLogger(loggerNameOf(ThreadDumper::class.java)))
    }
}
