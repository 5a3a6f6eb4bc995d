package unnamed;

import java.security.cert.X509Certificate;
import java.util.List;

/** Certificates the user imported as trust anchors. */
public record CustomCertificates(List<X509Certificate> certificates) implements TrustStoreTarget {
}
