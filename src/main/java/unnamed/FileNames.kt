package unnamed

import java.io.File

/** File name helpers. */
object FileNames {
    /** [name] with the characters that files may not hold (path separators, :*?"<>| and controls) as '_'. */
    @JvmStatic
    fun sanitize(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")

    /** The file's name without its extension. */
    @JvmStatic
    fun baseName(file: File): String = file.name.substringBeforeLast('.')

    /** [text] cut to [max] characters with "…" where it is cut; [align] says which part stays. */
    @JvmStatic
    fun abbreviate(text: String, max: Int, align: AbbreviationAlignment): String {
        if (text.length <= max) return text
        val keep = max - 1
        return when (align) {
            AbbreviationAlignment.LEFT -> text.take(keep) + "…"
            AbbreviationAlignment.RIGHT -> "…" + text.takeLast(keep)
            AbbreviationAlignment.CENTER -> text.take(keep - keep / 2) + "…" + text.takeLast(keep / 2)
        }
    }
}
