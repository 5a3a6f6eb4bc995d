/*
 * Singleton function object; invoke delegates to create, constructing a new HnInstance.
 */
package unnamed

object HnFactory : (() -> HnInstance) {
    override fun invoke(): HnInstance = create()

    fun create() = HnInstance()
}
