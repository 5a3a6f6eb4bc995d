package unnamed

import java.io.Writer

/** Writes XML elements named by enums; a start tag stays open until its first child or end, so attributes may follow. */
class XmlWriter(private val w: Writer) {
    private var open = false
    private var depth = 0

    fun write(s: String) = w.write(s)

    private fun closeTag() {
        if (open) w.write(">\n")
        open = false
    }

    fun start(e: Enum<*>): XmlWriter {
        closeTag()
        w.write("  ".repeat(depth++) + "<" + e.name.removePrefix("_"))
        open = true
        return this
    }

    fun attribute(e: Enum<*>, value: String?): XmlWriter {
        if (value != null) w.write(" ${e.name.removePrefix("_")}=\"${escape(value)}\"")
        return this
    }

    fun end(e: Enum<*>): XmlWriter {
        depth--
        if (open) w.write("/>\n") else w.write("  ".repeat(depth) + "</" + e.name.removePrefix("_") + ">\n")
        open = false
        return this
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("\n", "&#10;")
}
