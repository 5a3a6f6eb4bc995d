package unnamed;

import java.util.List;

/** A SOCKS5 proxy (host names resolved by the proxy), with its credentials and the hosts reached without it. */
public record SocksProxy(String host, int port, ProxyAuth auth, List<NoProxyHost> noProxy) implements ProxySetting {
}
