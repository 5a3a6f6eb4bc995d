/*
 * Proxy failure for a SOCKS server that demands username/password authentication when none is
 * configured. It has no cause.
 */
package unnamed;

public final class SocksAuthRequiredException extends ProxyException {

    public SocksAuthRequiredException() {
        super("SOCKS proxy requires username/password authentication but none was configured", null);
    }
}
