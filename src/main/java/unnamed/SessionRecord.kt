package unnamed

import java.time.Duration
import java.time.Instant

/** One run of the program, told at its end. */
data class SessionRecord(val startedAt: Instant, val endedAt: Instant = Instant.now()) {
    fun summary(): String =
        "execution ${ExecutionId.value()}: started $startedAt, ended $endedAt, after ${Duration.between(startedAt, endedAt)}"
}

/** Something that ends once, and can be waited for. */
interface CompletionSignal {
    fun countDown()

    fun await(timeout: Duration): Boolean
}

/** The id of this run of the program, made once. */
object ExecutionId {
    private val id by lazy { java.util.UUID.randomUUID().toString() }

    fun value(): String = id
}
