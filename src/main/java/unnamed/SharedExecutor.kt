/*
 * Sends work to two executors held by TimedPuppetCaller: toolExecutor for immediate runs and
 * timeoutScheduler for delayed ones. The companion functions expose the private methods to the two
 * Ref wrappers.
 */
package unnamed

import java.time.Duration
import java.util.concurrent.TimeUnit

class SharedExecutor {
  private fun scheduleOnTimer(duration: Duration, runnable: Runnable) {
    // toMillis truncates, so a 1.9 ms delay waits 1 ms.
    TimedPuppetCaller.timeoutScheduler.schedule(runnable, duration.toMillis(), TimeUnit.MILLISECONDS)
  }

  private fun executeOnPool(runnable: Runnable) {
    TimedPuppetCaller.toolExecutor.execute(runnable)
  }

  companion object {
    fun runOnSharedPool(sharedExecutor: SharedExecutor, runnable: Runnable) {
      sharedExecutor.executeOnPool(runnable)
    }

    fun scheduleOnSharedTimer(sharedExecutor: SharedExecutor, duration: Duration, runnable: Runnable) {
      sharedExecutor.scheduleOnTimer(duration, runnable)
    }
  }
}
