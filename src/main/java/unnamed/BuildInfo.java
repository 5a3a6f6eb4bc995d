package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.Properties;

/** What the build wrote into {@code build-info.properties}; the build time is UTC. */
public record BuildInfo(Version version, int buildNumber, LocalDateTime buildTime, String builtBy, String gitBranch, String gitHash) {

    public record Version(String name) {
    }

    static BuildInfo load() {
        Properties p = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("/build-info.properties")) {
            if (in != null) p.load(in);
        } catch (IOException ignored) {
            // an unreadable resource reads as an unspecified build
        }
        String time = p.getProperty("buildTime", "");
        return new BuildInfo(
                new Version(p.getProperty("version", "unspecified")),
                Integer.parseInt(p.getProperty("buildNumber", "0").replaceAll("\\D", "0")),
                time.isEmpty() ? LocalDateTime.of(1970, 1, 1, 0, 0) : LocalDateTime.parse(time),
                p.getProperty("builtBy", ""),
                p.getProperty("gitBranch", ""),
                p.getProperty("gitHash", ""));
    }

    // licensing
    /** Whether {@code license} covers this build: it was valid at the time the build was made. */
    public boolean isLicenseValidForCurrentBuild(License license) {
        long built = buildTime.toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
        return new LicenseExpiryChecker(() -> built, DayCalc.INSTANCE.toLocalDateTime(built)).isValid(license);
    }
}
