/*
 * Server lifecycle states UNCONFIGURED, IDLE and RESPONDING. Entries are cached in declaration
 * order.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ServerState {
    UNCONFIGURED,
    IDLE,
    RESPONDING;

    private static final EnumEntries<ServerState> ENTRIES;

    private ServerState() {
    }

    static {
        ServerState[] constants = values();
        ENTRIES = EnumEntriesKt.enumEntries(constants);
    }
}
