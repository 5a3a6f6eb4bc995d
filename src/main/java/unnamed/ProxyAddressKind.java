/*
 * The three forms a proxy address can take: a host, a host with port, or a URL. Entries are cached
 * in declaration order.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ProxyAddressKind {
    HOST,
    HOST_PORT,
    URL;

    private static final EnumEntries<ProxyAddressKind> ENTRIES;

    private ProxyAddressKind() {
    }

    static {
        ProxyAddressKind[] constants = values();
        ENTRIES = EnumEntriesKt.enumEntries(constants);
    }
}
