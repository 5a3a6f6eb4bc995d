package unnamed;

public sealed interface RuntimeTarget permits CustomCertificates, JvmTarget, OsTarget {
}
