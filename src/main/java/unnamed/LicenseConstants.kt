/*
 * Shared date formats and license field-name lists used when reading and checking keys.
 */
package unnamed

import java.time.format.DateTimeFormatter

class LicenseConstants {
    companion object {
        val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        /**
         * Parses ISSUED_AT_UTC, which carries millisecond precision.
         */
        val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

        /**
         * Handed to LicenseDataReader as the required set; the parser separately demands most
         * other fields.
         */
        val regularRequiredFields = setOf("ID", "VALID_UNTIL_DATE", "SEAT_NUMBER", "EDITION")

        val allKeyFields = listOf(
            "ID", "ISSUED_AT_UTC", "VALID_UNTIL_DATE", "EDITION", "IS_PERPETUAL", "SEAT_NUMBER", "IS_AUTO_RENEWAL",
            "SOURCE", "GATEWAY", "ORDER_ID", "SUBSCRIPTION_ID", "AGREEMENT_TYPE", "CUSTOMER_EMAIL", "IS_FLOATING", "QUANTITY",
            "LICENSE_DATA", "SIGNATURE"
        )
    }
}
