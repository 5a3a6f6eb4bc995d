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
}
