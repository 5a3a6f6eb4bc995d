/*
 * Singleton function object; invoke delegates to create, constructing a new HtInstance.
 */
package unnamed

object HtFactory : (() -> HtInstance) {
    override fun invoke(): HtInstance = create()

    fun create() = HtInstance()
}
