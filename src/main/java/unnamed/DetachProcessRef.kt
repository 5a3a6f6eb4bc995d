/*
 * Exposes ConsoleDetacher.detachFromConsole as a no-argument function that returns its nullable
 * string result unchanged.
 */
package unnamed

internal class DetachProcessRef(
    private val receiver: ConsoleDetacher,
) : () -> String? {
    fun detachCurrentProcess(): String? = receiver.detachFromConsole()

    override fun invoke(): String? = detachCurrentProcess()
}
