package com.alravia.dbschema.sys.licensing.states

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import unnamed.LicenseEdition
import java.time.LocalDateTime

/**
 * The licence state of the installation. Stored as JSON with its concrete type in `@type`
 * (see LicenseStateMachine); exactly these seven states exist.
 */
@Serializable
sealed class BaseLicenseState {
    /** Whether the state gives the Pro features: a running trial or a licence. */
    abstract fun isActive(): Boolean

    /** Whether the installation is bound to a trial or licence that lets it open projects. */
    fun isBound(): Boolean = isActive()
}

/** The Pro trial, started at [startedAt]; it ends [TRIAL_DAYS] days later. */
@Serializable
data class TrialState(@Serializable(with = LocalDateTimeSerializer::class) val startedAt: LocalDateTime) : BaseLicenseState() {
    override fun isActive() = true

    fun expirationTime(): LocalDateTime = startedAt.plusDays(TRIAL_DAYS)

    companion object {
        const val TRIAL_DAYS = 14L
    }
}

/** The free edition since [since]; no trial can be started from it. */
@Serializable
data class CommunityState(@Serializable(with = LocalDateTimeSerializer::class) val since: LocalDateTime) : BaseLicenseState() {
    override fun isActive() = false

    fun e(): LocalDateTime = since
}

/** The free edition from which a Pro trial can still be started. */
@Serializable
data object CommunityEvaluableState : BaseLicenseState() {
    override fun isActive() = false
}

/** A licence key that covers this build; [key] is the key text. */
@Serializable
data class LicensedState(val key: String) : BaseLicenseState() {
    override fun isActive() = true

    fun e(): String = key
}

/** A licence key that no longer covers this build; [key] is the key text. */
@Serializable
data class ExpiredState(val key: String) : BaseLicenseState() {
    override fun isActive() = false

    fun e(): String = key
}

/** A floating licence leased from an on-premise licence server. */
@Serializable
data class LicensedFloatingState(val licenseEdition: LicenseEdition, val leaseId: Long) : BaseLicenseState() {
    override fun isActive() = true

    fun edition(): LicenseEdition = licenseEdition
}

/** A floating registration whose lease is still being validated. */
@Serializable
data object NoLicenseFloatingState : BaseLicenseState() {
    override fun isActive() = false
}

/** ISO-8601 text for the dates of the stored states. */
object LocalDateTimeSerializer : KSerializer<LocalDateTime> {
    override val descriptor = PrimitiveSerialDescriptor("java.time.LocalDateTime", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: LocalDateTime) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): LocalDateTime = LocalDateTime.parse(decoder.decodeString())
}
