/*
 * Singleton function object; invoke delegates to create, constructing a new HrInstance.
 */
package unnamed

object HrFactory : (() -> HrInstance) {
    override fun invoke(): HrInstance = create()

    fun create() = HrInstance()
}
