/*
 * Checks the window label: an optional puppet prefix, the name cut to 60 characters, such as 73
 * characters down to 59 plus an ellipsis, then the id and a modified mark.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Window labels: the puppet prefix and the name cut to 60 characters. */
class PuppetLabelsTest {
    @Test
    fun aLabelCarriesThePuppetTheFittedNameTheIdAndTheModifiedMark() {
        val name = "a".repeat(70) + "end"
        assertEquals("[puppet p1] " + "a".repeat(59) + "… #7 *", formatPuppetLabel("p1", name, "7", true))
        assertEquals("short #8", formatPuppetLabel(null, "short", "8", false))
        assertEquals("a".repeat(30) + "…" + "a".repeat(26) + "end", FileNames.abbreviate(name, 60, AbbreviationAlignment.CENTER))
    }
}
