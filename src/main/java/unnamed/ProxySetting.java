/*
 * Names the five kinds of proxy setting that ProxySelectorFactory.create handles.
 */
package unnamed;

public sealed interface ProxySetting permits AutoDetectProxy, HttpProxy, SocksProxy, NoProxy, PacProxy {
}
