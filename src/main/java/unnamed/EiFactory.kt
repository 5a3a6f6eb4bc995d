/*
 * Singleton function object; invoke delegates to create, constructing a new EiInstance.
 */
package unnamed

object EiFactory : (() -> EiInstance) {
    override fun invoke(): EiInstance = create()

    fun create() = EiInstance()
}
