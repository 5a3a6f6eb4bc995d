package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import org.apache.logging.log4j.LogManager

object SessionEndNotifier {

    private val log = LogWrapper(LogManager.getLogger(loggerNameOf(javaClass)))


    /**
     * Never reset, so this object logs at most one session end line.
     */
    private val notified = AtomicBoolean(false)

    /**
     * Announces that the session ended. The first call emits one line; later
     * calls return at once.
     */
    fun notifyEnd(sessionEnd: SessionRecord) {
        if (!notified.compareAndSet(false, true)) {
            return
        }
        log.info { "Session end ${sessionEnd.summary()}" }
    }
}
