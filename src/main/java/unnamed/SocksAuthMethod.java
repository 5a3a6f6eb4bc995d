package unnamed;

public sealed interface SocksAuthMethod permits AutoDetectAuth, HttpProxy, GssapiAuth, NoneAuth, PacProxy {
}
