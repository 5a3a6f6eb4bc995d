/*
 * Singleton function object; invoke delegates to create, constructing a new HhTypeInstance.
 */
package unnamed

object HhTypeFactory : (() -> HhTypeInstance) {
    override fun invoke(): HhTypeInstance = create()

    fun create() = HhTypeInstance()
}
