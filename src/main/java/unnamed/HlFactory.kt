/*
 * Singleton function object; invoke delegates to create, constructing a new HlInstance.
 */
package unnamed

object HlFactory : (() -> HlInstance) {
    override fun invoke(): HlInstance = create()

    fun create() = HlInstance()
}
