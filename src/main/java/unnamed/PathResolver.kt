package unnamed

import java.nio.file.Path

/** Resolves the program's base folder from a template where a leading `~` stands for the user's home. */
object PathResolver {
    /** The base folder's template: the `backend.home` system property, or `~/.backend`. */
    fun defaultPath(): String = System.getProperty("backend.home") ?: "~/.backend"

    fun resolve(template: String, userHome: String): Path =
        if (template == "~" || template.startsWith("~/")) Path.of(userHome + template.substring(1)) else Path.of(template)
}
