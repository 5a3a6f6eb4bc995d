/*
 * Singleton function object; invoke delegates to create, constructing a new GzInstance.
 */
package unnamed

object GzFactory : (() -> GzInstance) {
    override fun invoke(): GzInstance = create()

    fun create() = GzInstance()
}
