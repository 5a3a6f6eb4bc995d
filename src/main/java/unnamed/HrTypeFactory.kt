/*
 * Singleton function object; invoke delegates to create, constructing a new HrTypeInstance.
 */
package unnamed

object HrTypeFactory : (() -> HrTypeInstance) {
    override fun invoke(): HrTypeInstance = create()

    fun create() = HrTypeInstance()
}
