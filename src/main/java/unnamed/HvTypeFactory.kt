/*
 * Singleton function object; invoke delegates to create, constructing a new HvTypeInstance.
 */
package unnamed

object HvTypeFactory : (() -> HvTypeInstance) {
    override fun invoke(): HvTypeInstance = create()

    fun create() = HvTypeInstance()
}
