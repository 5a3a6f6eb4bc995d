/*
 * Wraps CurrentProcess.current() as a no-argument function, so callers can take a process supplier
 * instead of the companion.
 */
package unnamed

internal class CurrentProcessRef(
    private val receiver: CurrentProcess.Companion,
) : () -> CurrentProcess {
    fun currentProcess(): CurrentProcess = receiver.current()

    override fun invoke(): CurrentProcess = currentProcess()
}
