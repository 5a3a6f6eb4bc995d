/*
 * Singleton function object; invoke delegates to create, constructing a new GoInstance.
 */
package unnamed

object GoFactory : (() -> GoInstance) {
    override fun invoke(): GoInstance = create()

    fun create() = GoInstance()
}
