/*
 * Enum of host operating systems. Static Lazy values read the os.name property, map it to a
 * constant through the companion, and cache per-OS boolean checks. Each Lazy computes on its first
 * get and then keeps the result. The checks compare against current, and current goes through
 * Companion.getOsName and fromName.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OperatingSystem {
    WINDOWS,
    MAC_OS,
    LINUX,
    UNKNOWN;

    public static final OsCompanion Companion;
    private static final Lazy rawName;
    private static final Lazy current;
    public static final Lazy<Boolean> windowsCheck;
    private static final Lazy macCheck;
    private static final Lazy linuxCheck;
    private static final Lazy unknownCheck;
    /**
     * Caches the constants in declaration order: WINDOWS, MAC_OS, LINUX, UNKNOWN.
     */
    private static final EnumEntries<OperatingSystem> ENTRIES = EnumEntriesKt.enumEntries(values());

    private static final String readOsName() {
        String name = System.getProperty("os.name");
        // A missing property gives an empty string instead of null, so rawName never yields null.
        return name != null? name : "";
    }

    private static final OperatingSystem detectOs() {
        // Companion.fromName performs the mapping from name to constant.
        return Companion.fromName(Companion.getOsName());
    }

    private static final boolean isWindowsOs() {
        // Each check reads current through the companion and compares by identity, which is valid
        // for enum constants.
        return Companion.getCurrent() == WINDOWS;
    }

    private static final boolean isMacOs() {
        return Companion.getCurrent() == MAC_OS;
    }

    private static final boolean isLinuxOs() {
        return Companion.getCurrent() == LINUX;
    }

    private static final boolean isUnknownOs() {
        return Companion.getCurrent() == UNKNOWN;
    }

    private OperatingSystem() {
    }

    public static final Lazy getRawName() {
        return rawName;
    }

    public static final Lazy getCurrent() {
        return current;
    }

    public static final Lazy getWindowsCheck() {
        return windowsCheck;
    }

    static {
        // Companion is assigned before the lazies are created. Their lambdas call it only on first
        // evaluation, so nothing reads os.name during class initialisation.
        Companion = new OsCompanion(null);
        rawName = LazyKt.lazy(OperatingSystem::readOsName);
        current = LazyKt.lazy(OperatingSystem::detectOs);
        windowsCheck = LazyKt.lazy(OperatingSystem::isWindowsOs);
        macCheck = LazyKt.lazy(OperatingSystem::isMacOs);
        linuxCheck = LazyKt.lazy(OperatingSystem::isLinuxOs);
        unknownCheck = LazyKt.lazy(OperatingSystem::isUnknownOs);
    }
}
