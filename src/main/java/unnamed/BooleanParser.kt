/*
 * Parses "true" or "false", ignoring case and surrounding spaces, so " TRUE " gives true. Any
 * other text logs a warning with the key and value and returns null.
 */
package unnamed

object BooleanParser {
    fun parseBoolean(key: String, value: String): Boolean? {
        return when (value.trim().lowercase()) {
            "true" -> true
            "false" -> false
            else -> {
                Property.log().warn { invalidBooleanMessage(key, value) }
                null
            }
        }
    }

    private fun invalidBooleanMessage(key: String, value: String): String {
        return "[$key] is not a boolean [$value]; this value will be ignored"
    }
}
