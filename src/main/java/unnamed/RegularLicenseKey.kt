/*
 * Immutable record for a regular license, built by LicenseKeyParser when IS_FLOATING is false.
 */
package unnamed

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Seat number stays private with source, gateway and the order and subscription ids, yet
 * data-class equals and toString still use them.
 */
data class RegularLicenseKey(
    override val id: String,
    override val validUntilDate: LocalDate,
    override val isAutoRenewal: Boolean?,
    override val isPerpetual: Boolean,
    override val agreementType: AgreementType,
    private val source: KeySource,
    override val customerEmail: String,
    private val gateway: PaymentGateway,
    private val orderId: String,
    private val subscriptionId: String,
    override val issuedAtUtc: LocalDateTime,
    override val edition: LicenseEdition,
    private val seatNumber: Int
) : License
