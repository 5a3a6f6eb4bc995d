/*
 * Singleton function object; invoke delegates to create, constructing a new HtTypeInstance.
 */
package unnamed

object HtTypeFactory : (() -> HtTypeInstance) {
    override fun invoke(): HtTypeInstance = create()

    fun create() = HtTypeInstance()
}
