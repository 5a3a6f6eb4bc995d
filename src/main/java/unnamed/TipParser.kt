/*
 * Reads numbered tip rows from a Properties set into TipEntry values, and turns a tip body into a
 * full HTML page whose image sources are resolved through HtmlResources.resources. loadTips walks
 * tips 1, 2, 3 and so on, and gathers pins and an optional try action for each tip. findImage and
 * imageTag prefer a -dark image in dark mode. A malformed pin position or an incomplete try row is
 * logged at debug level and dropped, and loading goes on.
 */
package unnamed

import com.alravia.dbschema.sys.util.StringHelper
import java.util.Base64
import java.util.Properties
import java.util.regex.Matcher

object TipParser {

    fun loadTips(properties: Properties): List<TipEntry> {
        val entries = mutableListOf<TipEntry>()
        var tipNumber = 1
        var chapterName: String? = null

        while (true) {
            val text = properties.getProperty("$tipNumber.text")
            val intro = properties.getProperty("$tipNumber.intro")
            // Tips must be numbered without gaps: if tip 3 has neither text nor intro, reading
            // stops there and tip 4 onward is never read, even when tip 3 has a title.
            if (text == null && intro == null) break

            val chapter = properties.getProperty("$tipNumber.chapter")
            // section keeps the last chapter seen while chapter stays per tip. With a chapter on
            // tip 1 only, tips 2 and 3 get a null chapter but the same section.
            if (chapter != null) chapterName = chapter  /* carried by later tips */

            entries += TipEntry(
                text = text,
                heading = properties.getProperty("$tipNumber.title"),
                chapter = chapter,
                section = chapterName,
                intro = intro,
                mediaPath = properties.getProperty("$tipNumber.image"),
                pins = loadPins(properties, tipNumber),
                tryAction = loadTry(properties, tipNumber)
            )
            tipNumber += 1
        }

        return entries
    }

    private fun loadPins(properties: Properties, tipNumber: Int): List<TipItem> {
        val pins = mutableListOf<TipItem>()
        var pinNumber = 1

        while (true) {
            // Pins are numbered from 1 within each tip and end at the first missing title; a pin
            // with no text gets an empty string.
            val pinTitle = properties.getProperty("$tipNumber.$pinNumber.title") ?: break
            val pinKey = "$tipNumber.$pinNumber.position"
            pins += TipItem(
                title = pinTitle,
                text = properties.getProperty("$tipNumber.$pinNumber.text") ?: "",
                position = parsePosition(pinKey, properties.getProperty(pinKey)),
                link = properties.getProperty("$tipNumber.$pinNumber.link")
            )
            pinNumber += 1
        }

        return pins
    }

    private fun loadTry(properties: Properties, tipNumber: Int): TipTry? {
        val label = properties.getProperty("$tipNumber.try.label")
        val action = properties.getProperty("$tipNumber.try.action")
        // A tip with no try keys at all has no try action and logs nothing; only a half-filled row
        // is logged.
        if (label == null && action == null) return null
        if (label == null || action == null) {
            HtmlResources.logger.debug { incompleteTryMessage(tipNumber) }
            return null
        }
        return TipTry(label, properties.getProperty("$tipNumber.try.hint"), action)
    }

    private fun incompleteTryMessage(tipNumber: Int) =
        "Incomplete try row [$tipNumber.try.*]: label and action are both required"

    private fun parsePosition(key: String, value: String?): PinPosition? {
        if (value == null) return null
        // "40%, 25%" becomes ["40", "25"] and then PinPosition(40.0, 25.0); "40%" gives one part
        // and "40,25,10" gives three, so both yield null.
        val parts = value.split(",").map { it.trim().removeSuffix("%") }
        val x = parts.getOrNull(0)?.toDoubleOrNull()
        val y = parts.getOrNull(1)?.toDoubleOrNull()
        if (parts.size != 2 || x == null || y == null) {
            HtmlResources.logger.debug { malformedPinMessage(key, value) }
            return null
        }
        return PinPosition(x, y)
    }

    private fun malformedPinMessage(key: String, value: String) =
        "Malformed pin position [$key = $value], expected 'x%,y%'"

    fun findImage(path: String, dark: Boolean): ImageSource? {
        fun retinaPreferred(name: String): List<Pair<String, Int>> = listOf(
            "$name@2x" to 2,
            name to 1
        )

        // For path "a" in dark mode the candidates are a-dark@2x, a-dark, a@2x, a, with scales 2,
        // 1, 2, 1. Each is tried as png before gif, and the first resource found wins.
        val names = buildList {
            if (dark) {
                addAll(retinaPreferred("$path-dark"))
            }
            addAll(retinaPreferred(path))
        }

        for ((name, scale) in names) {
            for (extension in listOf("png", "gif")) {
                val resource = HtmlResources.resources.find("$name.$extension")
                if (resource != null) return ImageSource(resource, scale)
            }
        }
        return null
    }

    fun buildHtml(body: String?, dark: Boolean): String? {
        if (body == null) return null

        /* the header already opens <html>, so a body's own opening tag is dropped */
        val content = if (body.startsWith("<html>")) body.substring("<html>".length) else body
        val head = buildString {
            append(
                "\n" + """
                <!DOCTYPE html>
                <html>
                <head>
                <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
                <meta charset="UTF-8">
                <style>
                """.trimIndent()
            )
            // If the stylesheet cannot be found or read, the exception is swallowed and the page
            // is built with an empty style block.
            try {
                append(HtmlResources.resources.find("tips.css")!!.readText())
            } catch (e: Exception) {
            }
            append(if (dark) "</style><body class='dark'>" else "</style><body>")
        }

        // Each match of imageTagPattern is replaced by the src text built by imageTag from group
        // 1; quoteReplacement keeps any $ or \ in that text literal.
        return head + HtmlResources.imageTagPattern.matcher(content).replaceAll { match ->
            Matcher.quoteReplacement(imageTag(match.group(1), dark))
        }
    }

    private fun imageTag(path: String, dark: Boolean): String {
        /* in dark mode a -dark companion of the image wins over the plain one */
        val darkPath = if (dark)
            path.replaceFirst(Regex("(@2x)?\\.(png|gif)$"), "-dark$1.$2") else null
        val resource = darkPath?.let { HtmlResources.resources.find(it) } ?: HtmlResources.resources.find(path)

        // An image that cannot be found still yields a src attribute, but an empty one.
        if (resource == null) return " src=\"\" "

        val retina = path.contains("@2x", ignoreCase = true)
        val extension = path.substringAfterLast('.').lowercase()

        // Extensions listed in mimeTypes are inlined as a base64 data URI; any other extension is
        // referenced by its URL.
        val mimeType = HtmlResources.mimeTypes[extension]
        if (mimeType != null) {
            val data = resource.readBytes()
            val dimensions = if (retina) sizeAttributes(extension, data) else ""
            return " src=\"data:$mimeType;base64,${Base64.getEncoder().encodeToString(data)}\" $dimensions"
        }

        if (retina) {
            return " src=\"${resource.toExternalForm()}\" ${sizeAttributes(extension, resource.readBytes())} "
        }

        return " src=\"${resource.toExternalForm()}\" ${StringHelper.sizeString(resource)} "
    }

    /**
     * Display size attributes for retina images: halved width/height taken from the image header.
     */
    private fun sizeAttributes(extension: String, data: ByteArray): String {
        // An unknown extension or a too-short header adds no size attributes. A 201x100 header
        // gives width='100' height='50', because integer division drops the half pixel.
        val (width, height) = readImageDimensions(extension, data) ?: return ""
        return "width='${width / 2}' height='${height / 2}'"
    }

    /**
     * Reads width/height from the GIF logical screen descriptor or the PNG IHDR chunk, without any decoder —
     * both headers store the dimensions as little-endian (GIF) or big-endian (PNG) unsigned 16/32-bit numbers.
     */
    private fun readImageDimensions(extension: String, data: ByteArray): Pair<Int, Int>? = when (extension) {
        "gif" -> if (data.size >= 10) {
            // Bytes 6 to 7 hold the width and bytes 8 to 9 the height, low byte first, so 0x2C
            // 0x01 reads as 300.
            fun le16(offset: Int) = (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)
            le16(6) to le16(8)
        } else null
        "png" -> if (data.size >= 24) {
            fun be32(offset: Int) = ((data[offset].toInt() and 0xFF) shl 24) or
                    ((data[offset + 1].toInt() and 0xFF) shl 16) or
                    ((data[offset + 2].toInt() and 0xFF) shl 8) or
                    (data[offset + 3].toInt() and 0xFF)
            // Width and height are read high byte first from offsets 16 and 20, inside the IHDR
            // chunk that follows the 8-byte signature and chunk header.
            be32(16) to be32(20)
        } else null
        else -> null
    }

}
