/*
 * Singleton function object; invoke delegates to create, constructing a new HbInstance.
 */
package unnamed

object HbFactory : (() -> HbInstance) {
    override fun invoke(): HbInstance = create()

    fun create() = HbInstance()
}
