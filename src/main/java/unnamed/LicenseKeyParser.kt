/*
 * Turns license text into a regular or floating license: the signature over all other fields is
 * checked first, then each field is converted. A missing field, bad signature, or unparsable date,
 * boolean, enum or number throws, so any returned license has passed every check.
 */
package unnamed

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.TreeMap

class LicenseKeyParser(verifierKey: String, readerKey: String) {
    private val verifier = SignatureVerifier(verifierKey)
    private val dataReader = LicenseDataReader(readerKey, LicenseConstants.regularRequiredFields, LicenseConstants.allKeyFields)

    fun parseLicense(licenseString: String): License {
        val data = dataReader.readFields(licenseString)

        val signatureHex = data["SIGNATURE"]
        requireNotNull(signatureHex) { "Missing signature" }
        // Checking before conversion makes a tampered key fail as a signature error, not a parse
        // error.
        verifySignature(data, signatureHex)

        val id = requireField(data, "ID")
        val validUntilDate = LocalDate.parse(requireField(data, "VALID_UNTIL_DATE"), LicenseConstants.dateFormatter)
        // toBooleanStrict accepts only exact true or false, so the nullable auto-renewal property
        // is never null from here.
        val isAutoRenewal = requireField(data, "IS_AUTO_RENEWAL").toBooleanStrict()
        val isPerpetual = requireField(data, "IS_PERPETUAL").toBooleanStrict()
        val agreementType = enumValueOf<AgreementType>(requireField(data, "AGREEMENT_TYPE"))
        val source = enumValueOf<KeySource>(requireField(data, "SOURCE"))
        val customerEmail = requireField(data, "CUSTOMER_EMAIL")
        val gateway = enumValueOf<PaymentGateway>(requireField(data, "GATEWAY"))
        val orderId = requireField(data, "ORDER_ID")
        val subscriptionId = requireField(data, "SUBSCRIPTION_ID")
        val issuedAtUtc = LocalDateTime.parse(requireField(data, "ISSUED_AT_UTC"), LicenseConstants.dateTimeFormatter)
        val isFloating = requireField(data, "IS_FLOATING").toBooleanStrict()
        // Here only EDITION is optional, defaulting to ARCHITECT; an unknown name still throws.
        val edition = data["EDITION"]?.let { enumValueOf<LicenseEdition>(it) } ?: LicenseEdition.ARCHITECT

        // Only the chosen branch's count is required: QUANTITY for floating, SEAT_NUMBER
        // otherwise.
        return if (isFloating) {
            val quantity = requireField(data, "QUANTITY").toInt()
            FloatingLicenseKey(
                id, validUntilDate, isAutoRenewal, isPerpetual, agreementType, source,
                customerEmail, gateway, orderId, subscriptionId, issuedAtUtc, edition, quantity
            )
        } else {
            val seatNumber = requireField(data, "SEAT_NUMBER").toInt()
            RegularLicenseKey(
                id, validUntilDate, isAutoRenewal, isPerpetual, agreementType, source,
                customerEmail, gateway, orderId, subscriptionId, issuedAtUtc, edition, seatNumber
            )
        }
    }

    private fun verifySignature(data: Map<String, String>, signatureHex: String) {
        // TreeMap sorts by name so input order can't change the signed text, and copies so data is
        // left untouched.
        val signedFields = TreeMap(data).apply { remove("SIGNATURE") }

        val licenseData = CanonicalFormatter.format(signedFields)

        if (!verifier.verify(licenseData, signatureHex)) {
            throw IllegalArgumentException("invalid license signature")
        }
    }

    /**
     * Only an absent key fails; an empty value is returned as is.
     */
    private fun requireField(data: Map<String, String>, fieldName: String): String =
        data[fieldName] ?: throw IllegalArgumentException("missing required field [$fieldName]")

    /**
     * Unlike the constructor's reader, this one gets no required fields.
     */
    companion object {
        /** A plain field reader that verifies nothing. */
        fun parser() = LicenseDataReader("", emptySet(), LicenseConstants.allKeyFields)
    }
}
