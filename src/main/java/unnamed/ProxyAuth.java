/*
 * Closed set of proxy authentication modes: only BasicAuth or NoAuth may implement it.
 */
package unnamed;

public sealed interface ProxyAuth permits BasicAuth, NoAuth {
}
