package unnamed;

/** Proxy credentials sent with Basic authentication (HTTP) or RFC 1929 (SOCKS5). */
public record BasicAuth(String user, String password) implements ProxyAuth {
    @Override
    public String toString() {
        return "BasicAuth(user=" + user + ", password=********)";
    }
}
