/*
 * Maps an operating system name to OperatingSystem and reads the enum's raw name and current
 * value.
 */
package unnamed;

/** The companion of {@link OperatingSystem}: maps {@code os.name} to the enum. */
public final class OsCompanion {

    OsCompanion(Object marker) {
    }

    public OperatingSystem fromName(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        // Checks run in order on the root-locale lowercase name, so "Mac OS X" gives MAC_OS and an
        // unmatched name gives UNKNOWN.
        if (lower.startsWith("windows")) return OperatingSystem.WINDOWS;
        if (lower.contains("mac") || lower.contains("darwin")) return OperatingSystem.MAC_OS;
        if (lower.contains("linux")) return OperatingSystem.LINUX;
        return OperatingSystem.UNKNOWN;
    }

    public String getOsName() {
        return (String) OperatingSystem.getRawName().getValue();
    }

    public OperatingSystem getCurrent() {
        return (OperatingSystem) OperatingSystem.getCurrent().getValue();
    }
}
