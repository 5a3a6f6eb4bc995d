/*
 * Proxy failure raised when a SOCKS server rejects username/password authentication. It keeps the
 * numeric status for callers.
 */
package unnamed;

public final class SocksAuthFailedException extends ProxyException {

    private final int status;

    public SocksAuthFailedException(int status) {
        // For status 1 the message ends with "(RFC 1929 status 1)"; no cause is attached.
        super("SOCKS username/password authentication failed (RFC 1929 status " + status + ')', null);
        this.status = status;
    }

    public final int getStatus() {
        return this.status;
    }
}
