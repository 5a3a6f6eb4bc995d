/*
 * Drives the program's start-up and window flow through its real classes. Each test sets a licence
 * state with startWith, builds a WelcomeScene on a new Stage, and then inspects its nodes or acts
 * on them, on its dialogs and on the editors it opens. Every read of the UI goes through
 * FxTest.run, whose value is the block's result. waitFor polls such a block from the test thread
 * until it yields non-null, which covers editors and refreshes that appear later. dismissModal
 * hides whatever new window an action brings up and returns that window's title, so a test can
 * assert which dialog came up. closeWindows runs before and after every test, so no window carries
 * over from one test to the next.
 */
package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.TrialState
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.Labeled
import javafx.scene.control.MenuBar
import javafx.scene.control.RadioButton
import javafx.scene.control.TabPane
import javafx.scene.control.TextArea
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The start, the welcome window, its menu actions and the editor window, through the program's classes. */
class StartEditorTest {
    companion object {
        /** The web site's addresses are fixed when first read, so the stand-in is set up first. */
        @BeforeAll @JvmStatic
        fun site() = StandInSite.use()
    }

    /**
     * The state is activated first and then loaded into AppContext, so the checks that follow see
     * the state the test names. A test may call this again part-way through to switch states, as
     * the recent-project test does.
     */
    private fun startWith(state: BaseLicenseState) {
        AppContext.licenseStateMachine.activate(state)
        AppContext.loadLicenseState()
    }

    /**
     * This is the moment given to TrialState and CommunityState: the program clock's current
     * instant turned into a local date-time by DayCalc.
     */
    private fun now() = DayCalc.toLocalDateTime(AppClock.current().now())

    /** A copy of the shipped sample project in a fresh folder. */
    private fun sampleProject(): File {
        // A new temporary folder under the absolute target path is made on each call, so no two
        // tests share or overwrite the same shop.dbs.
        val folder = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "projects")
        val file = folder.resolve("shop.dbs").toFile()
        // The `!!` fails at once if the sample resource is absent from the classpath; `use` closes
        // both the input and the output stream.
        StartEditorTest::class.java.getResourceAsStream("/samples/shop.dbs")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about ten seconds plus the probes' own time, and
     * returns the first non-null value the probe yields.
     */
    private fun <T> waitFor(what: String, probe: () -> T?): T {
        repeat(200) {
            // `return it` leaves waitFor itself, not just the repeat lambda, because repeat is
            // inline.
            FxTest.run(probe)?.let { return it }
            Thread.sleep(50)
        }
        // On timeout the error lists every window's title and dialog text to show what was open
        // instead. A window that is not a Stage, or has no DialogPane, prints as "null" in that
        // list.
        val open = FxTest.run { Window.getWindows().map { (it as? Stage)?.title + ": " + (it.scene?.root as? javafx.scene.control.DialogPane)?.contentText } }
        throw AssertionError("timed out waiting for $what; open: $open")
    }

    private fun showing(): List<Window> = FxTest.run { Window.getWindows().filter { it.isShowing } }

    /** Runs [action], which shows a modal window, and closes that window; returns its title. */
    private fun dismissModal(action: () -> Unit): String? {
        // The showing windows are recorded first, so the modal can be told apart as the one
        // showing window that was not in this set.
        val before = showing().toSet()
        // The action is queued rather than run through FxTest.run. If it opens its window with
        // showAndWait, a synchronous call would not return until the window closed, and nothing
        // could close it.
        Platform.runLater(action)
        val window = waitFor("a modal window") { Window.getWindows().firstOrNull { it.isShowing && it !in before } }
        // The title is read before the window is hidden; a window that is not a Stage gives null.
        return FxTest.run { (window as? Stage)?.title.also { window.hide() } }
    }

    /**
     * Each call builds a new welcome window on its own Stage. With a file, the start opens that
     * project, as the next tests expect.
     */
    private fun welcome(file: File? = null): WelcomeScene = FxTest.run { WelcomeScene(Stage(), file) }

    /**
     * Hiding a window removes it from Window.getWindows(), so the showing windows are copied into
     * a list before any is hidden.
     */
    @BeforeEach @AfterEach
    fun closeWindows() = FxTest.run { Window.getWindows().filter { it.isShowing }.toList().forEach { it.hide() } }

    @Test
    fun theWelcomeWindowShowsItsTabsMenusAndTheLicenceCards() {
        // Under CommunityEvaluableState the licensing tab must offer the trial activation card and
        // no active-trial card, and the purchase button must be visible.
        startWith(CommunityEvaluableState)
        val scene = welcome()
        FxTest.run {
            val titles = scene.root.lookupAll(".title").map { (it as Labeled).text }
            assertTrue(titles.containsAll(listOf("New Project", "Open Project", "Licensing", "Learn")), titles.toString())
            val tabs = (scene.root.lookup(".tab-pane") as TabPane).tabs
            // The tab order is fixed by these ids; the test below takes tabs[2] as the licensing
            // tab because of it.
            assertEquals(listOf("newProject", "reopenProject", "licensing", "tutorials"), tabs.map { it.id })
            val licensing = tabs[2].content
            assertNotNull(licensing.lookup("#licensingActivateProTrial"))
            assertNull(licensing.lookup("#licensingTrialActive"))
            val purchase = scene.root.lookup("#purchase-button") as PurchaseButton
            assertTrue(purchase.isVisible)
            val menus = (scene.root.lookup(".menu-bar") as MenuBar).menus
            assertEquals(listOf("File", "View", "Help"), menus.map { it.text })
            assertTrue(menus[2].items.any { it.text == "About" })
            assertEquals(AboutDialog.title(), (scene.window as Stage).title)
        }
        // projectFile skips the `--puppet` option and takes the remaining argument as the project
        // file; with no arguments it gives null.
        assertEquals(File("a.dbs"), MainApplication.projectFile(listOf("--puppet", "a.dbs")))
        assertNull(MainApplication.projectFile(emptyList()))
    }

    @Test
    fun theProjectGivenAtTheStartOpensInAnEditorAndJoinsTheRecentProjects() {
        // A trial started now allows opening the sample project, unlike the community state in the
        // next test.
        startWith(TrialState(now()))
        val file = sampleProject()
        val scene = welcome(file)
        // The editor is opened after the welcome scene is built, not inside its constructor, so
        // the test polls for it.
        val editor = waitFor("the editor") { ConnectorWorkspace.editors().firstOrNull() }
        FxTest.run {
            assertEquals("Shop", editor.currentProject().name)
            assertEquals("PostgreSQL", editor.currentProject().dbId)
            // Once the project opens, the welcome window is expected to be hidden and its content
            // docked as the editor's first tab.
            assertFalse(scene.window.isShowing)
            assertEquals("Welcome", editor.dockedTitles().first())
        }
        // Both sides are made absolute because the history may hold a relative or an absolute path
        // for the same file.
        assertEquals(file.absoluteFile, Browsers.current().history().first().file().absoluteFile)
    }

    @Test
    fun aRecentProjectReopensOnlyWithABoundLicence() {
        val file = sampleProject()
        // The file joins the recent history before the welcome window is built, so the window
        // lists it as a button labelled "shop", the file name without its extension.
        Browsers.current().add(file)
        startWith(CommunityState(now()))
        val scene = welcome()
        val entry = FxTest.run { scene.root.lookupAll(".recent-project").first { (it as Button).text == "shop" } as Button }
        // Under CommunityState, reopening asks for an edition in a modal and opens no editor.
        assertEquals("Edition required", dismissModal { entry.fire() })
        assertTrue(FxTest.run { ConnectorWorkspace.editors() }.isEmpty())

        // The licence is switched while the same welcome window stays open, and the same button is
        // fired again; this time no modal is expected, so it runs synchronously.
        startWith(TrialState(now()))
        FxTest.run { entry.fire() }
        val editor = waitFor("the editor") { ConnectorWorkspace.editors().firstOrNull() }
        assertEquals("Shop", FxTest.run { editor.currentProject().name })
    }

    @Test
    fun theSampleModelsAreFetchedUnpackedAndOffered() {
        startWith(CommunityEvaluableState)
        // With the projects folder deleted, the shop.dbs checked at the end can only come from the
        // sample-models action.
        AppPaths.projectsDir().toFile().deleteRecursively()
        val scene = welcome()
        FxTest.run {
            val tutorials = (scene.root.lookup(".tab-pane") as TabPane).tabs.first { it.id == "tutorials" }.content
            (tutorials.lookup("#sampleModels") as Button).fire()
        }
        // A ContextMenu is itself a Window, so the menu offering the samples is found among the
        // showing windows.
        val menu = waitFor("the sample models menu") { Window.getWindows().filterIsInstance<ContextMenu>().firstOrNull { it.isShowing } }
        assertEquals(listOf("shop"), FxTest.run { menu.items.map { it.text } })
        assertTrue(AppPaths.projectsDir().resolve("shop.dbs").toFile().isFile)
    }

    @Test
    fun theMenuActionsChangeScaleThemeAndSettings() {
        startWith(CommunityEvaluableState)
        // Removing the setting starts the test from the default scale.
        AppSettings.remove("UIScaling")
        val scene = welcome()
        // A separate MainMenu is built over the same scene, so its actions can be invoked by id
        // through its `rx` helper.
        val menu = FxTest.run { MainMenu(scene, DialogHelper(WelcomeScene::class, scene), entryName = "test") }
        // Changing the scale shows an information modal; its title serves as the message if the
        // stored value differs.
        val info = dismissModal { menu.rx.invokeAction("uiScale125") }
        // The chosen scale is stored as the text "125%" under UIScaling.
        assertEquals("125%", AppSettings.load("UIScaling"), info)
        FxTest.run {
            val view = (scene.root.lookup(".menu-bar") as MenuBar).menus[1]
            val scale = view.items.first { it.id == "uiScaleMenu" } as javafx.scene.control.Menu
            // The welcome window's own menu reads the same setting only at its start.
            assertTrue((scale.items.first { it.id == "uiScale100" } as CheckMenuItem).isSelected)
        }
        // Choosing 100% removes the setting rather than storing "100%", as the assertion after it
        // shows.
        dismissModal { menu.rx.invokeAction("uiScale100") }
        assertNull(AppSettings.load("UIScaling"))
        val tour = FxTest.run {
            (scene.root.lookup(".tab-pane") as TabPane).tabs.first { it.id == "tutorials" }.content.lookup("#quickTour") as Button
        }
        // The quick tour button opens a modal titled "Tips".
        assertEquals("Tips", dismissModal { tour.fire() })

        FxTest.run {
            // The theme dialog's choices are radio buttons that carry their AppTheme as userData;
            // applying Classic stores its name and adds a stylesheet ending in classic.css to the
            // scene.
            val theme = ConnectorDialogsTheme(scene)
            val choices = theme.createContentPane().lookupAll(".radio-button").map { it as RadioButton }
            choices.first { it.userData == AppTheme.Classic }.isSelected = true
            theme.apply()
            assertEquals("Classic", AppSettings.load("theme"))
            assertTrue(scene.stylesheets.any { it.endsWith("classic.css") })

            // createContentPane is called before page.content is read, so the page's ComboBox
            // exists when the value is set.
            val settings = ConfigurationModel(scene, SettingsTab.SETTINGS, SettingsPages.language())
            settings.createContentPane()
            @Suppress("UNCHECKED_CAST")
            (settings.page.content as ComboBox<String>).value = "de"
            settings.apply()
            assertEquals("de", AppSettings.load("language"))
        }
    }

    @Test
    fun supportAndAboutCarryTheProgramsDetails() {
        startWith(CommunityEvaluableState)
        val scene = welcome()
        FxTest.run {
            // In the mail URL the subject is percent-encoded with %20 for each space, and the body
            // follows the subject.
            val mail = ConfigDialog(scene.window).withSubject("Crash at start").mailUrl()
            assertTrue(mail.startsWith("mailto:support@vendor.example?subject=Crash%20at%20start&body="), mail)

            val about = AboutDialog(scene.window)
            val content = about.createContentPane()
            val texts = content.lookupAll(".label").map { (it as Labeled).text }
            // The About pane must show the current installation id as one of its labels.
            assertTrue(Settings.installationId.current() in texts, texts.toString())
            assertTrue(AboutDialog.getLogoScene(about).isRunning())
            // copySystemInfo writes to the system clipboard text that contains "Installation ID: "
            // followed by the id.
            about.rx.invokeAction("copySystemInfo")
            val copied = javafx.scene.input.Clipboard.getSystemClipboard().string
            assertTrue("Installation ID: " + Settings.installationId.current() in copied, copied)
            // The logo window is found by the animated-logo style class on its root. `single`
            // fails if no such window or more than one is showing.
            AboutDialog.openLogoWindow(about)
            val logo = Window.getWindows().single { it.isShowing && it.scene?.root?.styleClass?.contains("animated-logo") == true }
            assertTrue((logo as Stage).isFullScreen)
        }
    }

    @Test
    fun importOpenFileAndDesignFlowOpenEditors() {
        startWith(TrialState(now()))
        val scene = welcome()
        val sql = Files.createTempFile(Path.of("target").toAbsolutePath(), "script", ".sql").toFile()
        // The second table declares its foreign key inline with REFERENCES, which the import must
        // turn into a foreign key to customer.
        sql.writeText("CREATE TABLE customer (id integer PRIMARY KEY, name varchar(40));\nCREATE TABLE orders (id integer PRIMARY KEY, customer_id integer REFERENCES customer (id));\n")
        FxTest.run {
            // The import has no editor to add to, so on success it opens a new one; apply reports
            // CLOSE when the dialog is done.
            val import = ImportDialog(scene, null, null, ImportSource.ModelMeta)
            import.file.text = sql.path
            assertEquals(DialogResult.CLOSE, import.apply())
            val imported = ConnectorWorkspace.editors().single()
            assertEquals(listOf("customer", "orders"), imported.currentProject().schemas.flatMap { it.tables }.map { it.name })
            assertEquals(listOf("customer"), imported.currentProject().schemas.single().getTable("orders")!!.foreignKeys.map { it.targetEntity.name }, "the foreign key declared inside CREATE TABLE")

            // The file is chosen as read-only, so it must open in the editor as a docked tab named
            // after the file, with a text area that cannot be edited.
            val open = OpenFileDialog(scene.window, true)
            open.file.text = sql.path
            open.readOnly.isSelected = true
            val choice = open.choice().get()
            imported.openFile(choice.file(), choice.connection(), choice.readOnly())
            assertTrue(sql.name in imported.dockedTitles())
            assertFalse(imported.root.lookupAll(".text-area").map { it as TextArea }.single { "CREATE TABLE" in it.text }.isEditable)

            // The design-flow dialog creates a new project named "Orders" for the "MySql" database
            // id and opens it in another editor.
            val flow = DesignFlowDialog(scene, "MySql")
            flow.name.text = "Orders"
            assertEquals(DialogResult.CLOSE, flow.apply())
            assertTrue(ConnectorWorkspace.editors().any { it.currentProject().name == "Orders" && it.currentProject().dbId == "MySql" })
        }
    }

    @Test
    fun theEditorDocksItsWelcomeTabAndNewDiagramsAndRefusesUnsupportedModels() {
        // A plain PostgreSQL project opens under CommunityState; openEditor returns a nullable
        // editor, hence the `!!`.
        startWith(CommunityState(now()))
        val project = Project("Plain", "PostgreSQL")
        val editor = FxTest.run { EditorWindows.openEditor(project, null)!! }
        FxTest.run {
            // The first new diagram is named "Diagram 1" and docks after the fixed Welcome and
            // Plans tabs.
            editor.dialogHelper().invokeAction("newDiagram")
            assertEquals(listOf("Diagram 1"), project.diagrams.map { it.name })
            assertEquals(listOf("Welcome", "Plans", "Diagram 1"), editor.dockedTitles())
            assertTrue(EditorWindows.isActive)
        }
        // A LogicalDesign project is not supported: openEditor gives null and shows the "Edition
        // required" modal instead.
        val logical = Project("Logical", "LogicalDesign")
        assertFalse(ProjectValidation.isSupported(logical))
        assertEquals("Edition required", dismissModal { assertNull(EditorWindows.openEditor(logical, null)) })
    }

    /** The editor of the sample project as the start opens it. */
    private fun sampleEditor(): ConnectorWorkspace {
        // Starts a trial, opens the sample project through the welcome window and waits for its
        // editor.
        startWith(TrialState(now()))
        welcome(sampleProject())
        return waitFor("the editor") { ConnectorWorkspace.editors().firstOrNull() }
    }

    /**
     * The diagram canvas is the one split-pane node that is a DiagramCanvas; `single` fails if
     * there is none or more than one.
     */
    private fun ConnectorWorkspace.canvas() = root.lookupAll(".split-pane").filterIsInstance<DiagramCanvas>().single()

    @Test
    fun aDiagramOpensDrawnAndAClickSelectsItsTable() {
        val editor = sampleEditor()
        FxTest.run {
            editor.openDiagram(editor.currentProject().diagrams.single { it.name == "Main" })
            val canvas = editor.canvas()
            val placer = canvas.placer
            val shapes = placer.shapes.sortedBy { it.layoutX }
            // The shapes are sorted by x because placer.shapes has no guaranteed order. The sample
            // places customers at 0 and orders at 260.
            assertEquals(listOf(0.0, 260.0), shapes.map { it.layoutX })
            val texts = shapes[1].children.filterIsInstance<javafx.scene.text.Text>().map { it.text }
            // The first text in a table shape is its name; each column text is its name and type
            // separated by two spaces.
            assertEquals(listOf("orders", "id  bigint", "customer_id  integer", "total  numeric(10,2)"), texts)
            assertEquals(1, placer.lookupAll(".relation").size)

            val rows = DiagramCanvas.getTreeView(canvas).selectionModel
            val pane = placer.parent as javafx.scene.layout.Pane
            // Two rectangles sit next to the placer: mark[0] outlines the selected table and
            // mark[1] is the drag-selection band, as the checks below show.
            val mark = pane.children.filterIsInstance<javafx.scene.shape.Rectangle>()
            // Clicking a text inside the orders shape selects orders in the tree. The outline is
            // drawn 4 px outside the shape: 260 − 4 = 256 for x and −4 for y.
            FxTest.mouse(shapes[1].children[1], MouseEvent.MOUSE_CLICKED, 3.0, 3.0)
            assertEquals("orders", rows.selectedItem.value)
            assertEquals(listOf(true, false), mark.map { it.isVisible })
            assertEquals(listOf(256.0, -4.0), listOf(mark[0].layoutX, mark[0].layoutY))
            // A click on empty canvas clears the tree selection and hides the outline.
            FxTest.mouse(pane, MouseEvent.MOUSE_CLICKED, 600.0, 400.0)
            assertNull(rows.selectedItem)
            assertFalse(mark[0].isVisible)

            // Pressing at (500, 300) and dragging to (450, 380) gives a band from the smaller
            // corner: x 450, y 300, width 500 − 450 = 50, height 380 − 300 = 80.
            FxTest.mouse(pane, MouseEvent.MOUSE_PRESSED, 500.0, 300.0)
            FxTest.mouse(pane, MouseEvent.MOUSE_DRAGGED, 450.0, 380.0)
            assertEquals(listOf(true, 450.0, 300.0, 50.0, 80.0), mark[1].run { listOf(isVisible, x, y, width, height) })
            FxTest.mouse(pane, MouseEvent.MOUSE_RELEASED, 450.0, 380.0)
            assertFalse(mark[1].isVisible)
        }
    }

    @Test
    fun theModelTreeListsTheTablesAndAddsAnActivatedOneToTheDiagram() {
        val editor = sampleEditor()
        FxTest.run {
            val tree = editor.root.lookupAll(".tree-view").filterIsInstance<Tree>().single()
            val schema = tree.root.children.single()
            assertEquals("public", schema.value.toString())
            // The schema's children are listed as sequence, tables, then the view; children[1] is
            // customers, children[2] is orders, and children[3] is open_orders.
            assertEquals(listOf("invoice_seq", "customers", "orders", "open_orders"), schema.children.map { it.value.toString() })
            // Tree cells exist only after CSS and layout have run, so both run before the cells
            // are looked up.
            editor.root.applyCss()
            editor.root.layout()
            val cells = tree.lookupAll(".tree-cell").filterIsInstance<DiagramTreeCell>().filter { it.treeItem != null }
            // Each cell's graphic is a BorderPane whose right side, when present, is a Label with
            // the item's count; the test expects 4 for public and 6 for customers.
            val count = { name: String -> ((cells.single { it.text == name }.graphic as BorderPane).right as Label?)?.text }
            assertEquals(listOf("4", "6"), listOf(count("public"), count("customers")))

            // The double-click lands at (5, 5) both times, so the selection, not the click point,
            // decides which item is activated.
            tree.selectionModel.select(schema.children[2])
            FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
            tree.selectionModel.select(schema.children[1])
            FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
            val diagram = editor.currentProject().diagrams.last()
            assertEquals("Diagram 2", diagram.name)
            // Activated tables go into a new "Diagram 2" in activation order, orders at x 0 and
            // customers at x 260.
            assertEquals(listOf("orders" to 0.0, "customers" to 260.0), diagram.depicts.map { it.entity.name to it.x })
            assertEquals(2, editor.canvas().placer.shapes.size)
            // A leading "*" in the editor title marks unsaved changes.
            assertTrue(editor.stage.title.startsWith("*"))
        }
    }

    @Test
    fun aViewActivatedInTheModelTreeGoesOnTheDiagramAndIntoTheHtmlPage() {
        val editor = sampleEditor()
        // The page is written to an absolute path under target, and its folder is created first.
        val file = File("target/test-home/docs/view.html").absoluteFile.also { it.parentFile.mkdirs() }
        FxTest.run {
            val tree = editor.root.lookupAll(".tree-view").filterIsInstance<Tree>().single()
            // children[3] of the single schema is the open_orders view; a double-click places it
            // on a new diagram.
            tree.selectionModel.select(tree.root.children.single().children[3])
            FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
            assertEquals(listOf("open_orders"), editor.currentProject().diagrams.last().depicts.map { it.entity.name })
            val options = DocumentationDialog(editor)
            // With view_query checked, the written page also carries the view's CREATE VIEW text,
            // which is checked after the file is read.
            options.checkBoxes.getValue("view_query").isSelected = true
            options.write(file)
        }
        val html = file.readText()
        assertTrue("<h3>open_orders</h3>" in html && "CREATE VIEW open_orders AS SELECT" in html)
    }

    @Test
    fun saveWritesTheChangedProjectAndAnUnsavedOneIsKeptOpen() {
        val editor = sampleEditor()
        // The project's file is taken before anything changes, so the saved content can be
        // reloaded from it at the end.
        val file = FxTest.run { editor.currentProject().file }
        // Adding a diagram leaves the project unsaved.
        FxTest.run { editor.dialogHelper().invokeAction("newDiagram") }
        var allowed: Boolean? = null
        // isQuitAllowed asks for confirmation in a modal. Because it runs inside the queued
        // action, its answer arrives after the window is hidden, so the next line polls for it.
        assertEquals("Confirmation", dismissModal { allowed = editor.isQuitAllowed() })
        // Hiding the confirmation without answering counts as refusing to quit, and the editor
        // stays open.
        assertEquals(false, waitFor("the answer") { allowed })
        FxTest.run {
            assertTrue(editor.stage.isShowing)
            // After saving, quitting is allowed at once and the "*" leaves the title.
            editor.dialogHelper().invokeAction("save")
            assertTrue(editor.isQuitAllowed())
            assertFalse(editor.stage.title.startsWith("*"))
        }
        // A separate ProjectLoader reads the file from disk, so the check covers what was written
        // and not the editor's copy in memory.
        val reopened = com.alravia.dbschema.schema.store.ProjectLoader().load(file)
        assertEquals(listOf("Main", "Diagram 2"), reopened.diagrams.map { it.name })
    }

    @Test
    fun theWelcomeWindowMovesWhenItsMenuStripIsDragged() {
        startWith(CommunityEvaluableState)
        val scene = welcome()
        FxTest.run {
            val strip = scene.root.lookup(".drag-controller")
            // The strip is pressed at (100, 20) and dragged to (300, 220), a move of 200 in each
            // direction; the window is expected at (200, 200).
            FxTest.mouse(strip, MouseEvent.MOUSE_PRESSED, 100.0, 20.0)
            FxTest.mouse(strip, MouseEvent.MOUSE_DRAGGED, 300.0, 220.0)
            FxTest.mouse(strip, MouseEvent.MOUSE_RELEASED, 300.0, 220.0)
            assertEquals(200.0, scene.window.x)
            assertEquals(200.0, scene.window.y)
        }
    }

    @Test
    fun aLicenceChangeRefreshesTheOpenWindows() {
        startWith(CommunityEvaluableState)
        // The licence listener is registered before any window exists, so both the welcome window
        // and the editor follow the change.
        LicensedScene.registerLicenseListener()
        val scene = welcome()
        val editor = FxTest.run { EditorWindows.openEditor(Project("Plain", "PostgreSQL"), null)!! }
        val card = FxTest.run {
            (scene.root.lookup(".tab-pane") as TabPane).tabs.first { it.id == "licensing" }.content.lookup("#licensingActivateProTrial") as Button
        }
        assertFalse(FxTest.run { card.isDisabled })
        // Before the trial, the editor root carries the pro-inactive style class and the trial
        // card is enabled.
        assertTrue(FxTest.run { "pro-inactive" in editor.root.styleClass })
        FxTest.run { LicenseBanner.activateTrial() }
        // The refresh happens after the change; takeIf gives null while the condition is false, so
        // waitFor keeps polling until both windows are updated.
        waitFor("the refreshed windows") { (card.isDisabled && "pro-inactive" !in editor.root.styleClass).takeIf { it } }
    }
}
