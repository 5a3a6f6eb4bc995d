/*
 * Tests the dialog toolkit: DialogHelper looks texts up by key with arguments, groups and
 * fallbacks, binds the owner's annotated methods to buttons, cards and menu items, and drives
 * their enabled, visible and selected states from named flags; it also covers BaseDialog
 * subclasses, GridLayouts cell specs, theme selection and findByStyle. BinderOwner supplies the
 * actions and the flag values, and ProbeDialog is a minimal dialog. The companion starts the
 * toolkit once, and fx runs a block on the JavaFX thread, waiting up to 10 seconds for its result.
 */
package unnamed

import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.concurrent.Task
import javafx.geometry.HPos
import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Owner of a helper: actions, flags and texts from BinderOwner.properties. */
class BinderOwner {
    /**
     * Records the methods that ran, in order; tests compare it with exact lists.
     */
    var calls = mutableListOf<String>()
    /**
     * a, b and c are read by the lambdas registered as flagA, flagB and flagC.
     */
    var a = true
    var b = false
    var c = true
    /**
     * Counted down by load's task, so the test thread can wait for a run that happens elsewhere.
     */
    val latch = CountDownLatch(1)

    @FxAction fun sampleModels() { calls += "sampleModels" }
    /**
     * Bound to flagA: the button is disabled when flagA is false.
     */
    @FxAction(flag = "flagA") fun guarded() { calls += "guarded" }
    /**
     * Enabled unless flagB is true and visible only while flagC is true.
     */
    @DialogAction(enabledIfNot = "flagB", visibleIf = "flagC") fun hidden() {}
    /**
     * Its selected state follows flagA, so the helper makes a CheckMenuItem for it.
     */
    @FxAction(selected = "flagA") fun checked() {}
    /**
     * Returns a Task rather than doing the work; the bound control's firing makes the helper run
     * it.
     */
    @FxAction fun load(): Task<String> = object : Task<String>() {
        override fun call(): String = "loaded".also { calls += it; latch.countDown() }
    }
    /**
     * Carries no annotation, so the helper gives it no handler and a button keyed by its name does
     * nothing.
     */
    fun notAnAction() { calls += "notAnAction" }
}

/** A dialog with one action button. */
class ProbeDialog : BaseDialog(null as Window?) {
    /**
     * Counts runs of doIt; the test expects 2 after two firings.
     */
    var done = 0
    override fun createContentPane(): Node = rx.label("doIt")
    /**
     * The action button gets the id and text of the "doIt" key, and firing it calls doIt with the
     * dialog left open.
     */
    override fun createButtons() {
        addActionButton("doIt")
        addCloseButton()
    }
    @FxAction fun doIt() { done++ }
}

class DialogFrameworkTest {
    companion object {
        @BeforeAll @JvmStatic
        fun startFx() {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // so test classes can share one toolkit.
            try { Platform.startup {} } catch (_: IllegalStateException) { }
            // Closing the last window must not end the toolkit between tests.
            Platform.setImplicitExit(false)
        }

        /**
         * Queues the block as a FutureTask; get waits up to 10 seconds, and an exception from the
         * block comes back wrapped in an ExecutionException.
         */
        fun <T> fx(block: () -> T): T {
            val task = FutureTask(block)
            Platform.runLater(task)
            return task.get(10, TimeUnit.SECONDS)
        }
    }

    @Test
    fun messageDialogOpensWithItsTextsAndCloses() {
        // The checks are queued with runLater before showDialog, so they run while the dialog is
        // showing; firing Close makes showDialog return, and its result holds ButtonType.CLOSE.
        val result = fx {
            val dialog = MessageTextDialog(javafx.stage.Stage().apply { scene = javafx.scene.Scene(javafx.scene.layout.Pane()) }, "Some long message")
            Platform.runLater {
                assertEquals("Message", dialog.title)
                assertTrue(dialog.isShowing)
                // Walks the dialog level by level until a level has no children, then flattens all
                // levels and expects exactly one TextArea.
                val area = generateSequence(listOf<Node>(dialog.dialogPane)) { level ->
                    level.flatMap { (it as? javafx.scene.Parent)?.childrenUnmodifiable ?: emptyList() }.takeIf { it.isNotEmpty() }
                }.flatten().filterIsInstance<TextArea>().single()
                assertEquals("Some long message", area.text)
                (dialog.dialogPane.lookupButton(ButtonType.CLOSE) as Button).fire()
            }
            dialog.showDialog()
        }
        assertEquals(ButtonType.CLOSE, result.get())
    }

    @Test
    fun actionButtonRunsTheDialogsActionAndKeepsItOpen() {
        val dialog = fx { ProbeDialog() }
        fx {
            Platform.runLater {
                assertEquals("Probe", dialog.title)
                val texts = dialog.dialogPane.lookupAll(".label").map { (it as Label).text }
                assertTrue(texts.containsAll(listOf("Probe header", "Probe description", "Do it")), texts.toString())
                val button = dialog.dialogPane.lookup("#doIt") as Button
                assertEquals("Do it", button.text)
                // Two firings run doIt twice and leave the dialog showing.
                button.fire()
                button.fire()
                assertTrue(dialog.isShowing)
                dialog.close()
            }
            dialog.showDialog()
        }
        assertEquals(2, dialog.done)
        assertEquals("Probe description", dialog.getHeaderDescription())
    }

    @Test
    fun textsByKeyWithArgumentsGroupsAndFallbacks() {
        val rx = DialogHelper(BinderOwner::class, BinderOwner())
        assertEquals("Hello Ann, Bob!", rx.text("greeting.text", "Ann", "Bob"))
        // A bare key falls back to its ".text" entry.
        assertEquals("Hello Ann, Bob!", rx.text("greeting", "Ann", "Bob"))
        assertEquals("Plain 7", rx.text("plain", 7))
        // An unknown key comes back as the text itself; getTextOrNull returns null instead.
        assertEquals("No such key", rx.text("No such key"))
        assertNull(rx.getTextOrNull("missing"))
        assertEquals("Help", rx.text("help.text"))
        // A label takes the key as its id and its tooltip from another entry of the same key.
        val label = fx { rx.label("greeting", "Ann", "Bob") }
        assertEquals("greeting", label.id)
        assertEquals("Hello Ann, Bob!", label.text)
        assertEquals("Says hello", label.tooltip.text)
        // Inside the "special" group, the group's entries take the place of the defaults.
        rx.useGroup("special")
        assertEquals("Special hello X", rx.text("greeting.text", "X"))
        assertEquals("Only text", rx.text("onlyText.text"))
        rx.useGroup(null)
        // Without arguments the placeholders {0} and {1} stay as they are.
        assertEquals("Hello {0}, {1}!", rx.text("greeting.text"))
    }

    @Test
    fun cardKeyWithDollarRunsTheActionWithoutIt() {
        val owner = BinderOwner()
        val rx = DialogHelper(BinderOwner::class, owner)
        // A trailing "$" is dropped from both the id and the action name: "sampleModels$" runs
        // sampleModels.
        val card = fx { rx.card("sampleModels$") }
        assertEquals("sampleModels", card.id)
        assertEquals("Sample models", card.title)
        fx { card.fire() }
        assertEquals(listOf("sampleModels"), owner.calls)
        assertNull(rx.actionHandler("notAnAction"))
        val plain = fx { rx.button("notAnAction") }
        fx { plain.fire() }
        assertEquals(listOf("sampleModels"), owner.calls)
    }

    @Test
    fun flagsEnableShowAndCheckOnlyWhenUpdated() {
        val owner = BinderOwner()
        val rx = DialogHelper(BinderOwner::class, owner)
        // addFlag, flag and registerFlag each bind a name to a lambda; all three act the same
        // here.
        rx.addFlag("flagA") { owner.a }
        rx.flag("flagB") { owner.b }
        rx.registerFlag("flagC") { owner.c }
        val guarded = fx { rx.button("guarded") }
        val hidden = fx { rx.button("hidden") }
        val checked = fx { rx.actionMenuItem("checked") as CheckMenuItem }
        // The first update applies a=true, b=false, c=true: enabled, visible and selected.
        fx { rx.updateFlags() }
        assertFalse(guarded.isDisable)
        assertFalse(hidden.isDisable)
        assertTrue(hidden.isVisible)
        assertTrue(checked.isSelected)

        // Changing the owner's fields alone leaves the controls as they were.
        owner.a = false; owner.b = true; owner.c = false
        assertFalse(guarded.isDisable, "flags change only on request")
        fx { rx.refreshFlags() }
        // a=false disables guarded and clears checked; b=true disables hidden; c=false hides it.
        assertTrue(guarded.isDisable)
        assertTrue(hidden.isDisable)
        assertFalse(hidden.isVisible)
        assertFalse(checked.isSelected)
    }

    @Test
    fun taskReturnedByAnActionIsRun() {
        val owner = BinderOwner()
        val rx = DialogHelper(BinderOwner::class, owner)
        val button = fx { rx.button("load") }
        fx { button.fire() }
        // Waits up to 5 seconds for load's task to run.
        assertTrue(owner.latch.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("loaded"), owner.calls)
        // A null task is accepted without an exception.
        rx.runTask(null)
    }

    @Test
    fun gridCellSpec() {
        // The third and fourth numbers are the last column and last row, inclusive: "0,1,1,1"
        // spans columns 0 to 1, giving span 2; "3,0,3,1" spans rows 0 to 1.
        val span = GridLayouts.parseCell("0,1,1,1,c,c")
        assertEquals(GridLayouts.Cell(0, 1, 2, 1, HPos.CENTER, VPos.CENTER, false, false), span)
        assertEquals(GridLayouts.Cell(3, 0, 1, 2, HPos.CENTER, VPos.BOTTOM, false, false), GridLayouts.parseCell("3,0,3,1,c,b"))
        // Spaces are trimmed, and the missing parts default to span 1, LEFT and CENTER.
        assertEquals(GridLayouts.Cell(0, 2, 1, 1, HPos.LEFT, VPos.CENTER, false, false), GridLayouts.parseCell(" 0, 2"))
        // "f" in either alignment position sets that fill flag, with LEFT and TOP as the
        // positions.
        assertEquals(GridLayouts.Cell(1, 1, 1, 1, HPos.LEFT, VPos.TOP, true, true), GridLayouts.parseCell("1,1,f,f"))
        // Rejected: one, three or five parts, unknown alignment letters, and a last column before
        // the first.
        for (bad in listOf("1", "1,2,3", "1,1,x,c", "1,1,l,y", "2,0,1,0,l,c", "1,1,l"))
            assertThrows(IllegalArgumentException::class.java) { GridLayouts.parseCell(bad) }

        val grid = GridPane()
        val label = Label("x")
        // "0,0,1,0,f,c" spans two columns with fill width and an unbounded max width; the
        // constraints set by columns give the second column ALWAYS growth.
        GridLayouts.place(GridLayouts.columns(grid, -2, -1), label, "0,0,1,0,f,c")
        assertEquals(2, GridPane.getColumnSpan(label))
        assertTrue(GridPane.isFillWidth(label))
        assertEquals(Double.MAX_VALUE, label.maxWidth)
        assertEquals(Priority.ALWAYS, grid.columnConstraints[1].hgrow)
        // The string form sets percent widths.
        GridLayouts.columns(grid, "50%, 50%")
        assertEquals(50.0, grid.columnConstraints[0].percentWidth)
    }

    @Test
    fun themesMapLegacyNamesAndListTheirSheetsThenTheCustomOnes() {
        try {
            // Legacy names map to current themes: Oxygen to Architect and Astral to Dark; an
            // unknown name gives Classic, and no setting at all gives Dark.
            AppSettings.put("theme", "Oxygen")
            assertEquals(AppTheme.Architect, AppTheme.current())
            AppSettings.put("theme", "Astral")
            assertEquals(AppTheme.Dark, AppTheme.current())
            AppSettings.put("theme", "NoSuchTheme")
            assertEquals(AppTheme.Classic, AppTheme.current())
            AppSettings.remove("theme")
            assertEquals(AppTheme.Dark, AppTheme.current())

            val custom = AppPaths.customStylesheet()
            // The custom sheet is deleted first so that the first list holds only the theme's own
            // sheets.
            java.nio.file.Files.deleteIfExists(custom)
            val sheets = AppTheme.Moonlight.stylesheets()
            assertEquals(listOf("base.css", "dark.css", "moonlight.css"), sheets.map { it.substringAfterLast('/') })
            assertTrue(sheets.all { java.nio.file.Files.exists(java.nio.file.Path.of(java.net.URI(it))) })
            java.nio.file.Files.writeString(custom, ".root { }")
            // Once the custom file exists, it is added after the theme's sheets.
            assertEquals("custom.css", AppTheme.Moonlight.stylesheets().last().substringAfterLast('/'))
            java.nio.file.Files.delete(custom)
        } finally {
            // Clears the setting even when an assertion fails, so other tests see the default
            // theme.
            AppSettings.remove("theme")
        }
    }

    @Test
    fun findByStyleFindsOrMarksAndLookupCreatesTheControl() {
        val rx = DialogHelper(BinderOwner::class, BinderOwner())
        // lookup creates the control for a key that has none yet: a TextField for filterField.
        val field = fx { rx.lookup("filterField") }
        assertTrue(field is javafx.scene.control.TextField)
        // findByStyle returns the field itself, and the field carries search-field afterwards.
        assertTrue(LayoutUtils.findByStyle(field, "search-field") === field)
        assertTrue(field.styleClass.contains("search-field"))
        val inner = Label("x").styled("logical-design")
        val box = javafx.scene.layout.HBox(javafx.scene.layout.VBox(inner))
        // For a nested match it returns the descendant and leaves the container's style classes
        // unchanged.
        assertTrue(LayoutUtils.findByStyle(box, "logical-design") === inner)
        assertFalse(box.styleClass.contains("logical-design"))
    }
}
