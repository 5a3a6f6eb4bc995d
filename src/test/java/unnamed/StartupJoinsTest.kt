/*
 * Checks two steps the start runs before the welcome window appears: LegacyProxyMigrator moves the
 * old network.proxy* settings into a stored configuration named legacyProxy, and StartupInfoLogger
 * writes summary lines. The migration test seeds the old keys, migrates, and checks the
 * configuration, the default-configuration setting and the resulting proxy. It then migrates again
 * with the old keys gone. The log test collects the logger's messages with a Log4j appender
 * attached only for that call.
 */
package unnamed

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** What the start runs before the welcome window: the old proxy settings' migration and the startup log lines. */
class StartupJoinsTest {
    @Test
    fun theOldProxySettingsBecomeTheDefaultConfigurationOnceAndAreRemoved() {
        // The configuration file is deleted first, so the migration starts without one.
        val file = AppSettings.configurations().dir.resolve("legacyProxy.properties")
        Files.deleteIfExists(file)
        AppSettings.put("network.proxyMode", "3")
        // The host is stored with surrounding spaces, which the migrated name must not keep; mode
        // "3" must become SOCKS.
        AppSettings.put("network.proxyHost", "b64:" + Base64Codec.encode(" socks.example "))
        // A port that is not a number gives 1080.
        AppSettings.put("network.proxyPort", "abc")
        AppSettings.put("network.proxyUser", "ann")
        AppSettings.put("network.proxyPassword", "b64:" + Base64Codec.encode("pw"))

        LegacyProxyMigrator.migrateAtStart()
        val migrated = AppSettings.configurations().create("legacyProxy")
        assertEquals("socks.example", migrated.name)
        assertEquals(ProxyType.SOCKS, migrated.proxyType().value())
        assertEquals(1080, migrated.proxyPort().value())
        assertEquals(true, migrated.proxyAuthEnabled().value())
        // The configuration keeps the password encoded with its "b64:" prefix; getProxyConfig
        // returns it decoded in BasicAuth.
        assertEquals("b64:" + Base64Codec.encode("pw"), migrated.proxyPassword().value())
        assertEquals("legacyProxy", AppSettings.load("defaultConfiguration"))
        val proxy = AppSettings.getProxyConfig() as SocksProxy
        assertEquals(listOf("socks.example", 1080, BasicAuth("ann", "pw")), listOf(proxy.host, proxy.port, proxy.auth))
        listOf("proxyMode", "proxyHost", "proxyPort", "proxyUser", "proxyPassword").forEach { assertNull(AppSettings.load("network.$it")) }

        // With the old keys removed, a second migration writes no file. With the configuration
        // file gone, the proxy falls back to NoProxy.
        Files.delete(file)
        LegacyProxyMigrator.migrateAtStart()
        assertTrue(Files.notExists(file))
        assertEquals(NoProxy.INSTANCE, AppSettings.getProxyConfig())
        AppSettings.remove("defaultConfiguration")
    }

    @Test
    fun theStartupLinesHoldTheVersionTheProxyAndTheTrust() {
        val lines = mutableListOf<String>()
        // The appender has no filter or layout, and exceptions it raises are ignored. Log4j sends
        // events only to a started appender, hence start() before addAppender.
        val capture = object : AbstractAppender("startup-capture", null, null, true, org.apache.logging.log4j.core.config.Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) {
                lines += event.message.formattedMessage
            }
        }
        capture.start()
        // Adding an appender needs the core Logger, so the API logger is cast to it.
        val logger = LogManager.getLogger(loggerNameOf(StartupInfoLogger::class.java)) as org.apache.logging.log4j.core.Logger
        logger.addAppender(capture)
        try {
            StartupInfoLogger.logStartupInfo(SharedServices.configProvider)
        } finally {
            // Removing it in finally keeps the appender off the logger even if logging throws.
            logger.removeAppender(capture)
        }
        assertTrue(lines.any { it.startsWith("version") && it.endsWith(AppContext.buildInfo.version().name()) }, lines.toString())
        assertTrue(lines.any { it.startsWith("network") && "Proxy" in it }, lines.toString())
        assertTrue(lines.any { it.startsWith("network") && "TLS trust" in it }, lines.toString())
    }
}
