/*
 * Singleton function object; invoke delegates to create, constructing a new GcInstance.
 */
package unnamed

object GcFactory : (() -> GcInstance) {
    override fun invoke(): GcInstance = create()

    fun create() = GcInstance()
}
