package unnamed

import java.util.Base64

/**
 * Derives an encoded signature fingerprint from a raw license key by parsing
 * it, extracting the signature field, and encoding it via the signature
 * digest followed by Base64-URL (no padding).
 */
object LicenseSignature {
    /**
     * The URL-safe alphabet without '=' padding lets the result go into a URL without escaping.
     */
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun encodeSignature(licenseKey: String): String {
        val signature = LicenseKeyParser.parser().readFields(licenseKey)
            .get("SIGNATURE") as String?
            ?: throw RuntimeException("this license key is missing the signature")
        // The digest covers the signature text, not the whole license key.
        return encoder.encodeToString(SignatureDigest.digest(signature.toByteArray()))
    }
}
