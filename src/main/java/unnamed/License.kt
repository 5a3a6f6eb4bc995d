package unnamed

import java.time.LocalDate
import java.time.LocalDateTime

/** A licence read from a verified licence key (see LicenseLoader). */
interface License {
    val id: String
    val validUntilDate: LocalDate
    val isAutoRenewal: Boolean?
    val isPerpetual: Boolean
    val agreementType: AgreementType
    val customerEmail: String
    val issuedAtUtc: LocalDateTime
    val edition: LicenseEdition

    /** The key id under the name the licensing URLs use. */
    val licenseKeyId: String get() = id
}

/** The agreement a key was issued under (key field AGREEMENT_TYPE); all but FREE are paid. */
enum class AgreementType { FREE, SUBSCRIPTION, PURCHASE }

/** Where a key was issued (key field SOURCE). */
enum class KeySource { WEBSITE, RESELLER, MANUAL }

/** How a key was paid (key field GATEWAY). */
enum class PaymentGateway { NONE, CARD, INVOICE, BANK_TRANSFER }
