package unnamed

/** A byte buffer holding a loaded resource. */
typealias Buffer = okio.Buffer

/** Reads the class-path resource [key] into a [Buffer]. */
fun loadResource(key: String): Buffer {
    val loader = Thread.currentThread().contextClassLoader
    val input = loader.getResourceAsStream(key) ?: throw java.io.FileNotFoundException(key)
    return input.use { Buffer().readFrom(it) }
}
