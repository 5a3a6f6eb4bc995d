package unnamed

/**
 * Adapts the companion's current() to a () -> CurrentProcess; each invocation queries afresh.
 */
internal class CurrentProcessRef(
    private val receiver: CurrentProcessCompanion,
) : () -> CurrentProcess {
    fun currentProcess(): CurrentProcess = receiver.current()

    override fun invoke(): CurrentProcess = currentProcess()
}
