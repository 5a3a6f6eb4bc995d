/*
 * Singleton function object; invoke delegates to create, constructing a new HxInstance.
 */
package unnamed

object HxFactory : (() -> HxInstance) {
    override fun invoke(): HxInstance = create()

    fun create() = HxInstance()
}
