/*
 * Singleton function object; invoke delegates to create, constructing a new HaInstance.
 */
package unnamed

object HaFactory : (() -> HaInstance) {
    override fun invoke(): HaInstance = create()

    fun create() = HaInstance()
}
