/*
 * Implements CompletionSignal as a one-shot latch: one countDown releases every waiter, and later
 * countDowns change nothing.
 */
package unnamed

import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CountDownSignal : CompletionSignal {
    private val latch = CountDownLatch(1)

    override fun countDown() {
        latch.countDown()
    }

    /**
     * The timeout is cut to whole milliseconds, and false means it ran out first.
     */
    override fun await(timeout: Duration): Boolean =
        latch.await(timeout.toMillis(), TimeUnit.MILLISECONDS)
}
