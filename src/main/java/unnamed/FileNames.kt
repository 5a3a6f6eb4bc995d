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
    fun abbreviate(text: String, max: Int, align: TextAlignment2): String {
        if (text.length <= max) return text
        val keep = max - 1
        return when (align) {
            TextAlignment2.LEFT -> text.take(keep) + "…"
            TextAlignment2.RIGHT -> "…" + text.takeLast(keep)
            TextAlignment2.CENTER -> text.take(keep - keep / 2) + "…" + text.takeLast(keep / 2)
        }
    }
}
