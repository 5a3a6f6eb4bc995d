/*
 * Singleton function object; invoke delegates to create, constructing a new HcInstance.
 */
package unnamed

object HcFactory : (() -> HcInstance) {
    override fun invoke(): HcInstance = create()

    fun create() = HcInstance()
}
