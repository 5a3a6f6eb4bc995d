/*
 * Proxy failure for a SOCKS reply that carries a code. The message pairs a readable description
 * with the code, for example 5 gives "SOCKS: Connection refused (RFC 1928 reply code 5)".
 */
package unnamed;

public final class SocksReplyException extends ProxyException {

    private final int replyCode;

    public SocksReplyException(int replyCode) {
        super(SocksReplyMessages.INSTANCE.describeReply(replyCode) + " (RFC 1928 reply code " + replyCode + ')', null);
        this.replyCode = replyCode;
    }

    public final int getReplyCode() {
        return this.replyCode;
    }
}
