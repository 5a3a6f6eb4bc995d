/*
 * Adapts TokenGenerator.newToken into a no-argument String supplier.
 */
package unnamed

internal class NewTokenRef(
    private val receiver: TokenGenerator,
) : () -> String {
    fun newToken(): String = receiver.newToken()

    override fun invoke(): String = newToken()
}
