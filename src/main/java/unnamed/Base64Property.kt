/*
 * Wraps a stored value as a "b64:" prefix followed by Base64 text and reads it back. Values
 * without the prefix pass through unchanged, and a failed decode is logged with the property key
 * and yields an empty string.
 */
package unnamed

import org.apache.logging.log4j.LogManager

class Base64Property(
    config: FolderProperty?,
    value: String,
) : EncodedProperty(config, value) {

    companion object {
        private val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(javaClass)))

        private fun decodeErrorMessage(property: Base64Property) =
            "Error decoding the stored value of ${property.key()}"
    }

    override fun normalize(): Base64Property {
        super.normalize()
        return this
    }
    override fun asProperty(): Property = normalize()

    override fun encodeValue(value: String): String {
        return "b64:${Base64Codec.encode(value)}"
    }

    override fun decodeValue(value: String): String {
        // Values without the "b64:" prefix are stored as plain text
        if (!value.startsWith("b64:")) return value
        return try {
            // substring(4) skips the four-character "b64:" prefix, and a null decode result
            // becomes an empty string.
            Base64Codec.decode(value.substring(4)).orEmpty()
        } catch (e: Exception) {
            LOG.error(e) { decodeErrorMessage(this) }
            ""
        }
    }
}
