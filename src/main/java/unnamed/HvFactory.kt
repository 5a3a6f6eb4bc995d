/*
 * Singleton function object; invoke delegates to create, constructing a new HvInstance.
 */
package unnamed

object HvFactory : (() -> HvInstance) {
    override fun invoke(): HvInstance = create()

    fun create() = HvInstance()
}
