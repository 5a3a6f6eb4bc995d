/*
 * Singleton function object; invoke delegates to create, constructing a new GaInstance.
 */
package unnamed

object GaFactory : (() -> GaInstance) {
    override fun invoke(): GaInstance = create()

    fun create() = GaInstance()
}
