/*
 * Holds a name and an optional prefix; toString gives "prefix.name", or the name alone, and leaves
 * out alias.
 */
package unnamed

public class QualifiedName(public val name: String, val prefix: String?) {
	var alias: String? = null

	override fun toString(): String {
		return if (this.prefix != null) this.prefix + "." + this.name else this.name
	}
}
