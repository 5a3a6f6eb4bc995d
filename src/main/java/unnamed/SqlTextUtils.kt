/*
 * Quotes unit names through their DBMS and decides whether SQL text is only placeholder text,
 * after removing comments and single-quoted literals.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.dbms.DbmsDef
import com.alravia.dbschema.schema.DbUnit

object SqlTextUtils {
	@JvmStatic
    fun quoteName(unit: DbUnit): String {
        return Dbms.getInstance(unit.dbId).quote(unit.name)
    }

	fun isPlaceholderText(text: String?, engineText: String?): Boolean {
		if (text == null || text.isBlank()) return false
		if (engineText != null && text.trim() == engineText.trim()) return true
		// A "..." or ${ inside a comment or string literal, as in SELECT '...', does not count as
		// a placeholder.
		val stripped = stripComments(text)
		return stripped.contains("\${") || stripped.contains("...") || DbmsDef.placeholderPattern.containsMatchIn(stripped)
	}

	private fun stripComments(src: String): String {
		val out = StringBuilder()
		var i = 0
		while (i < src.length) {
			// An unterminated comment or literal drops everything up to the end of the text, and a
			// line comment drops its newline as well.
			i = if (src.startsWith("--", i)) skipPast(src, i, "\n")
			 else if (src.startsWith("/*", i)) skipPast(src, i + 2, "*/")
			 else if (src[i] == '\'') skipPast(src, i + 1, "'")
			 else { out.append(src[i]); i + 1 }
		}
		return out.toString()
	}

	private fun skipPast(src: String, from: Int, terminator: String): Int {
		val idx = src.indexOf(terminator, from)
		return if (idx < 0) src.length else idx + terminator.length
	}
}
