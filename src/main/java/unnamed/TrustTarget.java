package unnamed;

/** The TLS trust setting: every certificate, or the chosen stores. */
public sealed interface TrustTarget permits AllTarget, CustomTrustConfig {
}
