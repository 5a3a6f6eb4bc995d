package unnamed

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javafx.application.Platform

/** How an exit that was waited for ended. */
enum class ExitResult { FINISHED, REFUSED, TIMED_OUT }

/**
 * Owns the program's orderly exit: [requestExit] asks the program (its windows may refuse, for instance over
 * unsaved work), [exit] ends JavaFX, and [awaitExit] tells a waiter how it went.
 */
class ExitCoordinator(
    /** Asks the open windows to close; false when one of them refuses. Set by the application at its start. */
    @Volatile var closeRequest: () -> Boolean = { true },
    private val platformExit: () -> Unit = { Platform.exit() },
) {
    private val finished = CompletableFuture<ExitResult>()

    /** Asks the program to exit, and exits when it may; false when the request was refused. */
    fun requestExit(): Boolean {
        if (!closeRequest()) return false
        exit()
        return true
    }

    /** Ends the program's JavaFX side, refused or not. */
    fun exit() {
        platformExit()
        finished.complete(ExitResult.FINISHED)
    }

    fun awaitExit(timeout: Duration): ExitResult = try {
        finished.get(timeout.toMillis(), TimeUnit.MILLISECONDS)
    } catch (_: TimeoutException) {
        ExitResult.TIMED_OUT
    }

    companion object {
        private val current = ExitCoordinator()

        fun current(): ExitCoordinator = current
    }
}
