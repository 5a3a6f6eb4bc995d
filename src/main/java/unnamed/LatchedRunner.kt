package unnamed

import java.util.concurrent.CountDownLatch

/**
 * Prints [noninteractiveErrorMsg] and returns when [isInteractive] is set. Otherwise hands the
 * countdown of a fresh latch to [callWithDatabaseDispatcher], passes the message to
 * [runOnNonInteractiveJVM], and then gives the latch to [waitForFinished].
 */
fun runWithLatch(
    isInteractive: Boolean,
    noninteractiveErrorMsg: String,
    callWithDatabaseDispatcher: (actionOnDatabaseThread: () -> Unit) -> Unit,
    runOnNonInteractiveJVM: (noninteractiveErrorMsg: String) -> Unit,
    waitForFinished: (finishActionLatch: CountDownLatch) -> Unit,
) {
    // An interactive run only prints the message; no latch is created and nothing is waited on.
    if (isInteractive) {
        System.err.println(noninteractiveErrorMsg)
        return
    }
    val finishActionLatch = CountDownLatch(1)
    // The countdown is handed over before waitForFinished, so the latch can reach zero only
    // through the database-thread action.
    callWithDatabaseDispatcher(finishActionLatch::countDown)
    runOnNonInteractiveJVM(noninteractiveErrorMsg)
    waitForFinished(finishActionLatch)
}
