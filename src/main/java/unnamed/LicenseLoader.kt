/*
 * Sends text with any line starting ID= to the signed-key parser, and everything else to the
 * license source.
 */
package unnamed

class LicenseLoader(private val parser: LicenseKeyParser, private val source: LicenseSource) {
    fun readLicense(licenseText: String): License =
        if (licenseText.lineSequence().any { it.startsWith("ID=") }) {
            parser.parseLicense(licenseText)
        } else {
            source.loadLicense(licenseText)
        }
}
