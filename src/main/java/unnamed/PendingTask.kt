/*
 * Keyed holder of a session and scheduled future, visible across threads.
 */
package unnamed

import java.util.concurrent.ScheduledFuture

class PendingTask(val key: String) {
    @Volatile var session: ConnectorSession? = null
    @Volatile var future: ScheduledFuture<*>? = null
}
