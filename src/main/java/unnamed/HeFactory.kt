/*
 * Singleton function object; invoke delegates to create, constructing a new HeInstance.
 */
package unnamed

object HeFactory : (() -> HeInstance) {
    override fun invoke(): HeInstance = create()

    fun create() = HeInstance()
}
