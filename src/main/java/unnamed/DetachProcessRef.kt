package unnamed

/**
 * Exposes detachCurrentProcess as a () -> String, calling the detacher on every invocation.
 */
internal class DetachProcessRef(
    private val receiver: ConsoleDetacher,
) : () -> String {
    fun detachCurrentProcess(): String = receiver.detachCurrentProcess()

    override fun invoke(): String = detachCurrentProcess()
}
