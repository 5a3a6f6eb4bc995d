/*
 * Singleton function object; invoke delegates to create, constructing a new ExtendedDbms.
 */
package unnamed

object GqFactory : (() -> ExtendedDbms) {
    override fun invoke(): ExtendedDbms = create()

    fun create() = ExtendedDbms()
}
