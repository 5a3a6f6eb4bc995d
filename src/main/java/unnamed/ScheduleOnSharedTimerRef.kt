/*
 * Function wrapper passing a delay and Runnable to SharedExecutor.scheduleOnSharedTimer for its
 * receiver.
 */
package unnamed

import java.time.Duration

internal class ScheduleOnSharedTimerRef(private val receiver: SharedExecutor) : Function2<Duration, Runnable, Unit> {
  override operator fun invoke(duration: Duration, runnable: Runnable) {
    SharedExecutor.scheduleOnSharedTimer(receiver, duration, runnable)
  }
}
