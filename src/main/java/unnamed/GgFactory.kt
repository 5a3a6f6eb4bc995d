/*
 * Singleton function object; invoke delegates to create, constructing a new GgInstance.
 */
package unnamed

object GgFactory : (() -> GgInstance) {
    override fun invoke(): GgInstance = create()

    fun create() = GgInstance()
}
