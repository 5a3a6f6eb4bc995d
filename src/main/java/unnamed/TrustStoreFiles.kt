package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyStore

/**
 * Writes the imported trust anchors into the PKCS12 store file the JVM points its trust
 * consumers at.
 */
internal object TrustStoreFiles {

    /**
     * Writes a PKCS12 trust store holding every imported anchor, or skips the file when the trust accepts every
     * certificate.
     *
     * @param trust the trust configuration providing the anchors.
     * @param tempDirectory the directory to create the file in; the system temp directory when null.
     * @return the written store file; null when the trust accepts every certificate and nothing must be written.
     */
    fun createTrustStore(trust: TrustTarget, tempDirectory: Path? = null): Path? = when (trust) {
        is AllTarget -> null
        is CustomTrustConfig -> {
            // An empty target list still writes a store, one with no entries.
            val certificates = CertificateLoader.loadCertificates(trust.targets)
            val keyStore = KeyStore.getInstance("PKCS12")
            // Loading with null creates an empty keystore; setCertificateEntry needs a loaded
            // keystore.
            keyStore.load(null, null)
            for ((index, certificate) in certificates.withIndex()) {
                // Aliases are anchor-0, anchor-1, …, so every certificate gets its own entry,
                // duplicates included.
                keyStore.setCertificateEntry("anchor-$index", certificate)
            }
            val storeFile = createTempStoreFile(tempDirectory)
            // This password must match javax.net.ssl.trustStorePassword as set by
            // TrustConfigurator.
            Files.newOutputStream(storeFile).use { keyStore.store(it, "sampleapp".toCharArray()) }
            // Each call creates a new file, and it is removed only when the JVM exits.
            storeFile.toFile().deleteOnExit()
            storeFile
        }
    }

    // Owner-only access where the file system supports POSIX permissions; elsewhere the file gets the default
    // permissions.
    private fun createTempStoreFile(tempDirectory: Path?): Path {
        // The attribute is built up front. Applying it is what fails on file systems without POSIX
        // support.
        val ownerOnly = PosixFilePermissions
            .asFileAttribute(setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
        return try {
            if (tempDirectory == null) {
                Files.createTempFile("sampleapp-trust", ".p12", ownerOnly)
            } else {
                Files.createTempFile(tempDirectory, "sampleapp-trust", ".p12", ownerOnly)
            }
        } catch (e: UnsupportedOperationException) {
            if (tempDirectory == null) {
                Files.createTempFile("sampleapp-trust", ".p12")
            } else {
                Files.createTempFile(tempDirectory, "sampleapp-trust", ".p12")
            }
        }
    }
}
