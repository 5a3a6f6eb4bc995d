/*
 * Turns the charset name reported by a file detector into a JDK Charset, so detectCharset returns
 * a Charset on every path, and logs the failures that have a cause at warn level through message
 * lambdas.
 */
package unnamed

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.file.Path

import org.apache.logging.log4j.LogManager
import org.mozilla.universalchardet.UniversalDetector

object CharsetDetector {

    private val logger = LogWrapper(LogManager.getLogger(loggerNameOf(CharsetDetector::class.java)))

    /**
     * Detects the charset of a file. Falls back to UTF-8 when detection fails, finds nothing,
     * finds US-ASCII, or names a charset this JDK does not have.
     */
    fun detectCharset(file: Path): Charset {
        val charset = try {
            UniversalDetector.detectCharset(file)
        } catch (e: Exception) {
            logger.warn { describeDetectionFailure(file, e) }
            // Returning from inside the try skips the null and US-ASCII checks below.
            return StandardCharsets.UTF_8
        }
        if (charset == null) {
            return StandardCharsets.UTF_8
        }
        // Pure ASCII text decodes the same way as UTF-8, so the wider charset is returned.
        if (charset.equals(StandardCharsets.US_ASCII.name(), ignoreCase = true)) {
            return StandardCharsets.UTF_8
        }
        return try {
            // forName throws for both illegal and unsupported names, and both are caught below.
            Charset.forName(charset)
        } catch (e: Exception) {
            logger.warn { describeUnknownCharset(charset, file) }
            StandardCharsets.UTF_8
        }
    }

    private fun describeDetectionFailure(file: Path, e: Exception) =
            "Could not detect the character set of $file: ${e.localizedMessage}"

    private fun describeUnknownCharset(charset: String, file: Path) =
            "This JDK carries no charset named $charset, detected for $file"
}
