package unnamed

import com.fasterxml.jackson.databind.ObjectMapper

object UserBlameFilter {

    private val mapper = ObjectMapper()

    /** Drops records whose JSON `blame` field is `USER`. */
    fun filterOutUserBlamed(records: List<String>): List<String> =
        records.filterNot { isUserBlamed(it) }

    /** True when [record] is JSON declaring `blame: USER`. Non-JSON or unparsable input is kept. */
    private fun isUserBlamed(record: String): Boolean {
        return try {
            // path() never returns null; a record without blame yields empty text and is kept.
            mapper.readTree(record)?.path("blame")?.asText() == "USER"
        } catch (e: Exception) {
            // Not a structured record we can classify; keep it.
            false
        }
    }
}
