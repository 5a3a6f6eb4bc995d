/*
 * Adapts PuppetControl.activate into a (Boolean) -> Unit function value, passing each invocation's
 * flag through unchanged.
 */
package unnamed

internal class ActivateRef(
    private val receiver: PuppetControl,
) : (Boolean) -> Unit {
    fun activate(value: Boolean) {
        receiver.activate(value)
    }

    override fun invoke(value: Boolean) {
        activate(value)
    }
}
