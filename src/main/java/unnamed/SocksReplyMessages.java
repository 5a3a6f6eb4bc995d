/*
 * Stateless singleton that maps SOCKS reply codes to readable messages, used by
 * SocksReplyException to build its text.
 */
package unnamed;

public final class SocksReplyMessages {

    public static final SocksReplyMessages INSTANCE;

    private SocksReplyMessages() {
    }

    /**
     * Codes 1 to 8 get fixed texts. Any code without a case, such as 0, 9 or a negative, falls to
     * the default, which embeds the number: 9 gives "SOCKS: reply contains unknown status code 9".
     * No code makes this throw or return null.
     */
    public final String describeReply(int reply) {
        String message;
        switch(reply) {
            case 1:
                message = "SOCKS server general failure";
                break;
            case 2:
                message = "SOCKS: Connection not allowed by ruleset";
                break;
            case 3:
                message = "SOCKS: Network unreachable";
                break;
            case 4:
                message = "SOCKS: Host unreachable";
                break;
            case 5:
                message = "SOCKS: Connection refused";
                break;
            case 6:
                message = "SOCKS: TTL expired";
                break;
            case 7:
                message = "SOCKS: Command not supported";
                break;
            case 8:
                message = "SOCKS: address type not supported";
                break;
            default:
                message = "SOCKS: reply contains unknown status code " + reply;
        }

        return message;
    }

    static {
        INSTANCE = new SocksReplyMessages();
    }
}
