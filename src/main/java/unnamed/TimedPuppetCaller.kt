/*
 * Runs tool calls under a timeout. Each call creates a SharedFutureResult and schedules a timer
 * that fails it with ToolTimeoutException once the timeout passes. The block is then handed to a
 * runner, and the call returns what await yields. Async calls run on the FX runner only after
 * markReady, while sync calls go to the background runner at once. The companion holds a shared
 * daemon timer thread and a cached daemon pool for tool work.
 */
package unnamed

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.toJavaDuration

class TimedPuppetCaller(
    private val fxRunner: (Runnable) -> Unit,
    private val backgroundRunner: (Runnable) -> Unit = RunOnSharedPoolRef(SharedExecutor()),
    private val scheduler: (Duration, Runnable) -> Unit = ScheduleOnSharedTimerRef(SharedExecutor()),
) {
    // Async calls are held back until markReady() completes this future.
    private val readyFuture = CompletableFuture<Void>()
    fun markReady() {
        readyFuture.complete(null)
    }

    /**
     * A timeout equal to the limit passes; only strictly larger values throw, and the same
     * Duration is returned for chaining.
     */
    fun requireWithinLimit(name: String, timeout: Duration): Duration {
        if (timeout > maxTimeout) {
            throw ToolWaitLimitException(name, timeout, maxTimeout)
        }
        return timeout
    }

    fun callAsync(name: String, timeout: Duration, block: () -> Any?): Any? {
        val future = startTimedCall(name, timeout)
        // thenRun queues the action until markReady and runs it immediately once ready; the timer
        // is already running, so waiting for readiness counts against the timeout.
        readyFuture.thenRun { future.runWith(fxRunner, block) }
        return future.await()
    }

    fun callSync(name: String, timeout: Duration, block: () -> Any?): Any? {
        val future = startTimedCall(name, timeout)
        // Not gated on readiness; the block is handed straight to backgroundRunner.
        future.runWith(backgroundRunner, block)
        return future.await()
    }

    private fun startTimedCall(name: String, timeout: Duration): SharedFutureResult {
        val future = SharedFutureResult()
        scheduler(timeout, Runnable {
            future.fail(ToolTimeoutException(name, timeout))
        })
        return future
    }

    companion object {
        private val maxTimeout: Duration = Tool.maxTimeout.toJavaDuration()
        /**
         * Daemon threads keep these executors from holding the JVM open at exit.
         */
        val timeoutScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "puppet-call-timeout").apply { isDaemon = true }
        }

        /**
         * Gives each pool thread a distinct numbered name, starting at 1.
         */
        private val threadCounter = AtomicInteger()
        internal val toolExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "puppet-tool-${threadCounter.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
