/*
 * Singleton function object; invoke delegates to create, constructing a new HpInstance.
 */
package unnamed

object HpFactory : (() -> HpInstance) {
    override fun invoke(): HpInstance = create()

    fun create() = HpInstance()
}
