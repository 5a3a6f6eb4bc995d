package unnamed

/** Reads text resources from one classpath folder. */
class ResourceLoader(private val basePath: String) {
    /** The UTF-8 text of the resource [name] in the folder; throws when it is missing. */
    fun readText(name: String): String {
        val stream = ResourceLoader::class.java.classLoader.getResourceAsStream(basePath + name)
            ?: throw IllegalStateException("Missing resource $basePath$name")
        return stream.use { String(it.readAllBytes(), Charsets.UTF_8) }
    }
}
