/*
 * Singleton function object; invoke delegates to create, constructing a new GeInstance.
 */
package unnamed

object GeFactory : (() -> GeInstance) {
    override fun invoke(): GeInstance = create()

    fun create() = GeInstance()
}
