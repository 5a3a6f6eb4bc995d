/*
 * Singleton function object; invoke delegates to create, constructing a new HjInstance.
 */
package unnamed

object HjFactory : (() -> HjInstance) {
    override fun invoke(): HjInstance = create()

    fun create() = HjInstance()
}
