/*
 * A store of trust anchors: the JVM's, the operating system's, or imported certificates.
 */
package unnamed;

public sealed interface TrustStoreTarget permits CustomCertificates, JvmTarget, OsTarget {
}
