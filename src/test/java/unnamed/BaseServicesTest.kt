/*
 * Covers the basic services: AppSettings reading, writing and removal backed by
 * settings.properties, logger names taken from companion objects, profile folders derived from the
 * backend.home property, build information, and mapping OS names to OperatingSystem.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class BaseServicesTest {

    @Test
    fun settingsRoundTripAndDefaults() {
        // Removed first so the default applies even if an earlier run stored this key.
        AppSettings.remove("addTablesToDiagram")
        assertEquals("100%", AppSettings.get("UIScaling", "100%"))
        assertTrue(AppSettings.getBoolean("addTablesToDiagram", true))
        AppSettings.put("UIScaling", "125%")
        AppSettings.store("addTablesToDiagram", "false")
        // The raw file shows that put writes the value straight to settings.properties.
        val text = Files.readString(AppPaths.settingsFolder().resolve("settings.properties"))
        assertTrue(text.contains("UIScaling=125%"))
        assertEquals("125%", AppSettings.getString("UIScaling", "100%"))
        assertFalse(AppSettings.getBoolean("addTablesToDiagram", true))
        AppSettings.remove("UIScaling")
        assertNull(AppSettings.load("UIScaling"))
        // Removing a null key must not throw.
        AppSettings.remove(null)
    }

    @Test
    fun loggerNamesStripTheCompanion() {
        // loggerNameOf on a companion class gives the enclosing class's name without the Companion
        // suffix; replace only maps the probe's name onto MainMenu.
        assertEquals("unnamed.MainMenu", loggerNameOf(MainMenuNameProbe.Companion::class.java).replace("MainMenuNameProbe", "MainMenu"))
        // lazyLogger called in a companion names its logger after the outer class.
        assertEquals(MainMenuNameProbe::class.java.name, MainMenuNameProbe.logger.logger.name)
    }

    @Test
    fun foldersFollowAMovedHome() {
        val home = System.getProperty("backend.home")
        // Every folder is derived from the backend.home system property.
        assertEquals(Path.of(home), AppPaths.profileHome())
        assertEquals(Path.of(home, "drivers-startup", "postgresql"), AppPaths.driverDir("postgresql"))
        assertEquals(Path.of(home, "stylesheets", "custom.css"), AppPaths.customStylesheet())
    }

    @Test
    fun buildInfoComesFromTheBuild() {
        val info = AppContext.buildInfo
        assertEquals("1.0.0", info.version.name)
        assertTrue(info.buildTime.year >= 2025)
    }

    @Test
    fun operatingSystemFromItsName() {
        assertEquals(OperatingSystem.WINDOWS, OperatingSystem.Companion.fromName("Windows 11"))
        assertEquals(OperatingSystem.MAC_OS, OperatingSystem.Companion.fromName("Mac OS X"))
        assertEquals(OperatingSystem.LINUX, OperatingSystem.Companion.fromName("Linux"))
        // A name that matches none of the known families maps to UNKNOWN.
        assertEquals(OperatingSystem.UNKNOWN, OperatingSystem.Companion.fromName("SunOS"))
    }
}

/**
 * Gives the logger tests a class with a companion object to name.
 */
private class MainMenuNameProbe {
    companion object {
        val logger = lazyLogger()
    }
}
