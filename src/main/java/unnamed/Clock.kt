package unnamed

/** The time source of the program, in epoch milliseconds; tests may supply their own. */
interface Clock {
    fun now(): Long
}

object AppClock {
    fun current(): Clock = SystemClock.INSTANCE
}
