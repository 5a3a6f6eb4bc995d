/*
 * Singleton function object; invoke delegates to create, constructing a new HhInstance.
 */
package unnamed

object HhFactory : (() -> HhInstance) {
    override fun invoke(): HhInstance = create()

    fun create() = HhInstance()
}
