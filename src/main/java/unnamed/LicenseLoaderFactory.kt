/*
 * Wires a LicenseLoader from the signed-key parser plus a license source combining a public-key
 * parser, a clock-driven file source and line and key decoders.
 */
package unnamed

object LicenseLoaderFactory {
    fun create(
        verifierKey: String,
        publicKeyText: String,
        readerKey: String,
        key: Clock,
    ): LicenseLoader {
        val parser = LicenseKeyParser(verifierKey, readerKey)
        val keyParser = PublicKeyParser(publicKeyText)
        val source = LicenseFileSource(key)
        return LicenseLoader(parser, LicenseSource(keyParser, source, LicenseLineParser, LicenseKeyDecoder))
    }
}
