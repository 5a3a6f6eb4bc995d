/*
 * Tests how TipParser reads numbered tip properties, picks images, and builds tip HTML from the
 * bundled resources. One test reads QuickTour.properties and checks the steps, sections, first
 * pin, try row and the dark 2x image. Another feeds hand-written properties to show which entries
 * end the list or are dropped. The third checks that the stylesheet and images are inlined into
 * the page.
 */
package unnamed

import java.util.Base64
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TipParserTest {
    /**
     * Each argument becomes one key=value line of a properties file.
     */
    private fun props(vararg lines: String) = Properties().apply { load(lines.joinToString("\n").reader()) }

    @Test
    fun `the quick tour file reads into steps with pins, chapters and a try row`() {
        val steps = TipParser.loadTips(Properties().apply {
            HtmlResources.resources.find("QuickTour.properties")!!.openStream().use { load(it) }
        })
        assertEquals(3, steps.size)
        assertEquals(listOf("Start", "Start", "Layouts"), steps.map { it.section })
        assertEquals(PinPosition(30.0, 40.0), steps[0].pins[0].position)
        assertEquals(TipTry("Create a diagram", "An empty model opens in the editor.", "newDiagram"), steps[0].tryAction)
        assertEquals(ImageSource(HtmlResources.resources.find("images/tour-start@2x.png")!!, 2), TipParser.findImage(steps[0].mediaPath!!, dark = true))
    }

    @Test
    fun `numbering stops at the first gap, bad pins and half try rows are dropped`() {
        val tips = TipParser.loadTips(props(
            "1.intro=a", "1.1.title=p1", "1.1.position=40%,x", "1.2.title=p2", "1.2.position=1, 2, 3",
            "1.3.title=p3", "1.3.position= 5% , 6 ", "1.4.text=no title ends the pins", "1.try.label=half",
            "2.text=b", "2.try.action=alsoHalf", "2.chapter=", "4.text=after the gap",
        ))
        // Tips 1 and 2 exist but 3 does not, so 4.text is never read and the result has 2 tips.
        assertEquals(2, tips.size)
        // "40%,x" has a value that is not a number and "1, 2, 3" has three values, so both give
        // null; " 5% , 6 " gives (5.0, 6.0) once trimmed and the percent sign dropped; 1.4 has no
        // title, so the pins stop at three.
        assertEquals(listOf(null, null, PinPosition(5.0, 6.0)), tips[0].pins.map { it.position })
        // No 1.1.text key is given, so the pin's text is empty even though it has a title.
        assertEquals("", tips[0].pins[0].text)
        // A try row with a label but no action (tip 1) or an action but no label (tip 2) gives no
        // try action.
        assertNull(tips[0].tryAction)
        assertNull(tips[1].tryAction)
        assertNull(tips[0].heading)
        // "2.chapter=" gives an empty section, not null.
        assertEquals("", tips[1].section)
        // A first entry with neither text nor intro leaves the list empty, even though entry 2 is
        // complete.
        assertTrue(TipParser.loadTips(props("1.title=no text or intro", "2.text=x")).isEmpty())
        assertNull(TipParser.findImage("images/missing", dark = false))
    }

    @Test
    fun `tip pages inline the stylesheet and the images, dark variants first`() {
        val body = "<html><p>x</p><img class='a' src='images/tip-shortcut.png'>"
        val light = TipParser.buildHtml(body, dark = false)!!
        val dark = TipParser.buildHtml(body, dark = true)!!
        val css = HtmlResources.resources.find("tips.css")!!.readText()
        // The stylesheet is inlined, and the body's own html tag is dropped rather than nested
        // inside the body.
        assertTrue(light.contains(css) && light.contains("<body><p>x</p>") && !light.contains("<body><html>"))
        fun encoded(name: String) = Base64.getEncoder().encodeToString(HtmlResources.resources.find(name)!!.readBytes())
        assertTrue(light.contains("<img class='a' src=\"data:image/png;base64,${encoded("images/tip-shortcut.png")}\""))
        assertTrue(dark.contains("<body class='dark'>") && dark.contains(encoded("images/tip-shortcut-dark.png")))
        // An image that is not among the resources keeps its tag but gets an empty src.
        assertTrue(TipParser.buildHtml("<img src='images/none.png'>", false)!!.endsWith("<img src=\"\" >"))
        assertNull(TipParser.buildHtml(null, false))
    }
}
