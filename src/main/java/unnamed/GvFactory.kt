/*
 * Singleton function object; invoke delegates to create, constructing a new GvInstance.
 */
package unnamed

object GvFactory : (() -> GvInstance) {
    override fun invoke(): GvInstance = create()

    fun create() = GvInstance()
}
