/*
 * Orders the stylesheet URIs so that later entries come last. The bundled names come first, then
 * custom-stable.css and customStylesheet if those files exist, then the puppet sheet.
 */
package unnamed

import java.nio.file.Files
import java.nio.file.Path

/** Builds the JavaFX stylesheet URI list for application scenes. */
object StylesheetUris {
    fun collectStylesheetUris(
        classLoaderResource: Path,
        customStylesheet: Path,
        schemaWebStylesheets: Array<String>,
        includePuppetStylesheet: Boolean
    ): List<String> {
        val uris = mutableListOf<String>()
        for (stylesheetFileName in schemaWebStylesheets) {
            val stylesheet = classLoaderResource.resolve(stylesheetFileName)
            // toASCIIString percent-escapes non-ASCII path characters, which gives an ASCII URI
            // string for the scene's stylesheet list.
            uris.add(stylesheet.toUri().toASCIIString())
        }
        val customStyles = classLoaderResource.resolve("custom-stable.css")
        if (Files.exists(customStyles)) {
            uris.add(customStyles.toUri().toASCIIString())
        }
        if (Files.exists(customStylesheet)) {
            uris.add(customStylesheet.toUri().toASCIIString())
        }
        if (includePuppetStylesheet) {
            // Added without an existence check, unlike the two custom sheets.
            val puppetStyles = classLoaderResource.resolve("puppet-indicator.css")
            uris.add(puppetStyles.toUri().toASCIIString())
        }
        return uris
    }
}
