/*
 * Applies logging and platform settings through the supplied setter: the headless Glass platform
 * only when requested, and warn level for two logger packages every time.
 */
package unnamed

object LoggingConfig {
    fun configure(isHeadless: Boolean, setProperty: (String, String) -> Unit) {
        if (isHeadless) setProperty("glass.platform", "Headless")
        setProperty("org.slf4j.simpleLogger.log.io.modelcontextprotocol", "warn")
        setProperty("org.slf4j.simpleLogger.log.io.ktor", "warn")
    }
}
