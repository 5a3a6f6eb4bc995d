/*
 * Writes a fixed sequence of labelled startup diagnostics to the log: build details, execution ID,
 * active profile, git data, OS, Java, current time, timezone, locale, and finally the network
 * proxy and trust description. logStartupInfo sets that order. The private helpers read global
 * state (profile, paths, configuration store) and pass it to the public profileLines and
 * proxyLines, which only build lines from their arguments.
 */
package unnamed

import java.nio.file.Path
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.apache.logging.log4j.LogManager

/**
 * Writes informational startup messages to the log.
 */
object StartupInfoLogger {

    private val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(StartupInfoLogger::class.java)))

    /**
     * Profile lines go between the execution ID and the git hash, and proxy lines come last, each
     * as a separate log message.
     */
    fun logStartupInfo(networkConfig: ConfigProvider) {
        val buildInfo = AppContext.buildInfo
        LOG.info { versionLine(buildInfo) }
        LOG.info { buildNumberLine(buildInfo) }
        LOG.info { buildTimestampLine(buildInfo) }
        LOG.info { builtByLine(buildInfo) }
        LOG.info { executionIdLine() }
        logProfiles()
        LOG.info { gitHashLine(buildInfo) }
        LOG.info { gitBranchLine(buildInfo) }
        LOG.info { osLine() }
        LOG.info { javaLine() }
        LOG.info { nowLine() }
        LOG.info { timezoneLine() }
        LOG.info { localeLine() }
        logProxySettings(networkConfig)
    }

    private fun logProfiles() {
        val profile = WorkspaceContext.currentProfile()
        for (line in profileLines(profile?.name(), AppPaths.profileHome())) {
            LOG.info { asLine(line) }
        }
    }

    /** Lines describing the active profile (or the main one) and its home directory. */
    fun profileLines(profileName: String?, path: Path): List<String> {
        // A null profile name means no profile is active, so the main workspace is shown as
        // {MAIN}.
        val shownName = profileName ?: "{MAIN}"
        // The path is made absolute and normalized, so a relative "work/../home" prints as the
        // full working-directory path ending in "home".
        return listOf(
            "profile                 : " + shownName,
            "profile home            : " + path.toAbsolutePath().normalize()
        )
    }

    private fun logProxySettings(networkConfig: ConfigProvider) {
        // The cast only accepts null or a ConnectionConfiguration. Any other non-null default
        // configuration throws here.
        val config = AppSettings.configurations().defaultConfiguration() as ConnectionConfiguration?
        val proxyConfig = networkConfig.proxyConfig()
        val trustConfig = networkConfig.trustConfig()
        // The default configuration's description is used as the proxy note; LegacyProxyMigrator
        // sets it to the legacy proxy host.
        val proxyNote: String? = config?.description()?.value()
        for (line in proxyLines(proxyConfig, trustConfig, proxyNote)) {
            LOG.info { networkLine(line) }
        }
    }

    /**
     * The [ProxyTrustDescriber] lines, plus one line naming [proxyNote] when the proxy source of
     * [proxyConfig] is [NoProxySource] and [proxyNote] is non-null.
     */
    fun proxyLines(proxyConfig: ProxyConfig, trustConfig: TrustConfig, proxyNote: String?): List<String> {
        val list = ProxyTrustDescriber.describeProxyAndTrust(proxyConfig, trustConfig)
        // The note line is added only when no proxy source is active, for example "Proxy
        // configuration: [proxy.example]". Using + returns a new list and leaves the describer's
        // list unchanged.
        if (proxyConfig.source() == NoProxySource && proxyNote != null) {
            return list + ("Proxy configuration: [" + proxyNote + "]")
        }
        return list
    }

    private fun versionLine(buildInfo: BuildInfo) = "version                 : " + buildInfo.version().name()
    private fun buildNumberLine(buildInfo: BuildInfo) = "build number            : " + buildInfo.buildNumber()
    private fun buildTimestampLine(buildInfo: BuildInfo) = "build buildTimestampUtc : " + buildInfo.buildTime()
    private fun builtByLine(buildInfo: BuildInfo) = "built by user           : " + buildInfo.builtBy()
    private fun executionIdLine() = "execution ID            : " + ExecutionId.value()
    private fun gitHashLine(buildInfo: BuildInfo) = "git hash                : " + buildInfo.gitHash()
    private fun gitBranchLine(buildInfo: BuildInfo) = "git branch              : " + buildInfo.gitBranch()
    private fun osLine() =
        "OS                      : " + System.getProperty("os.name") + " " +
                System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")"
    private fun javaLine() =
        "Java                    : " + System.getProperty("java.vendor") + " " +
                System.getProperty("java.vendor.version") + " (" + System.getProperty("java.vm.name") + " " +
                System.getProperty("java.vm.version") + ")"
    private fun nowLine() =
        "now                     : " + DateTimeFormatter.ISO_DATE_TIME.format(LocalDateTime.now())
    private fun timezoneLine() =
        "timezone                : " + ZoneId.systemDefault() + " (UTC " + OffsetDateTime.now().offset + ")"
    private fun localeLine() = "locale                  : " + Locale.getDefault()

    /**
     * Profile lines already carry their own labels, so they pass through unchanged, unlike network
     * lines, which get a prefix.
     */
    private fun asLine(line: String): String = line
    private fun networkLine(line: String): String = "network                 : " + line

}
