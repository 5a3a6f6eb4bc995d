/*
 * Checks that Base64Property stores its value in AppSettings under the folder name, a dot and its
 * own name, with a b64: prefix, and reads it back decoded. It also checks that plain stored text
 * reads as it is and is rewritten encoded, and that undecodable text reads as empty. Last,
 * BooleanParser accepts true and false in any case and with blanks, and gives null for other text.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The settings property model: values stored `b64:`-encoded and read back. */
class SettingsPropertyTest {
    private val folder = FolderProperty(null, "settingsTest")

    @Test
    fun aBase64PropertyStoresEncodedAndReadsBackItsValue() {
        val password = Base64Property(folder, "password")
        password.update("pä:ss word")
        val stored = AppSettings.load("settingsTest.password")!!
        assertTrue(stored.startsWith("b64:"))
        // The stored text lacks the plain word, so the value is encoded and not only prefixed.
        assertFalse(stored.contains("word"))
        assertEquals("pä:ss word", password.value())

        password.remove()
        assertNull(password.value())
        assertFalse(password.hasValue())
    }

    @Test
    fun plainValuesAreReadAsTheyAreAndRewrittenEncodedWhileUndecodableOnesReadEmpty() {
        AppSettings.put("settingsTest.user", "admin")
        val user = Base64Property(folder, "user")
        assertEquals("admin", user.value())
        assertEquals("admin", (user.asProperty()).value())
        assertEquals("b64:" + Base64Codec.encode("admin"), AppSettings.load("settingsTest.user"))

        // %%% is not valid Base64, so the value reads as an empty string, not null.
        AppSettings.put("settingsTest.broken", "b64:%%%")
        assertEquals("", Base64Property(folder, "broken").value())
    }

    @Test
    fun booleansAreReadIgnoringCaseAndBlanksAndOtherTextIsIgnored() {
        assertEquals(true, BooleanParser.parseBoolean("k", " TRUE "))
        assertEquals(false, BooleanParser.parseBoolean("k", "false"))
        assertNull(BooleanParser.parseBoolean("k", "yes"))
    }
}
