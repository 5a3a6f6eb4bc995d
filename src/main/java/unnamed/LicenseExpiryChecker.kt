/*
 * Judges a license valid until its valid-until day ends, with perpetual licenses also valid within
 * a year and a day of issue.
 */
package unnamed

import java.time.LocalDateTime

class LicenseExpiryChecker(private val key: Clock, private val now: LocalDateTime) {

    val License.isValid: Boolean
        get() {
            // Perpetual licenses stay valid for a year and a day after issue
            if (isPerpetual) {
                val hardExpiry = issuedAtUtc.plusYears(1).plusDays(1)
                // Uses the fixed now, not the clock; after that window, the date check decides.
                if (now.isBefore(hardExpiry)) return true
            }
            val expiry = expiryDateTime
            return key.now().normalize().isBefore(expiry)
        }

    val License.expiryDateTime: LocalDateTime
        get() = validUntilDate.atStartOfDay().plusDays(1).normalize()

    /**
     * JvmName avoids a JVM signature clash with the extension getter.
     */
    @JvmName("expiryDateTimeOf")
    fun getExpiryDateTime(license: License): LocalDateTime = license.expiryDateTime

}
