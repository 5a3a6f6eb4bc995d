package unnamed;

import java.util.List;

/** An HTTP proxy, with its credentials and the hosts reached without it. */
public record HttpProxy(String host, int port, ProxyAuth auth, List<NoProxyHost> noProxy) implements ProxySetting {
}
