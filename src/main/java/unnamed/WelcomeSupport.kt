package unnamed

import java.io.File
import javafx.application.Application
import javafx.scene.control.Button
import javafx.scene.control.Menu
import javafx.scene.image.Image
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

/**
 * The recent projects of the welcome window: one button per history entry whose file still
 * exists, which calls [onOpen], and a "choose file" button, which calls [onChooseFile].
 */
class RecentProjectsList(
    private val history: Browsers.ProjectHistory,
    private val onChooseFile: () -> Unit,
    private val onOpen: (File) -> Unit,
) : VBox() {
    private val rx = DialogHelper(RecentProjectsList::class, this)

    init {
        styleClass.addAll("reopen", "welcome")
        spacing = 8.0
        padding = javafx.geometry.Insets(20.0)
        refresh()
    }

    /** Rebuilds the list from the history file. */
    fun refresh() {
        val entries = history.history().map { it.file() }.filter { it.exists() }
        children.setAll(rx.button("chooseFile") { onChooseFile() })
        if (entries.isEmpty()) children.add(rx.label("noRecentProjects"))
        entries.forEach { file ->
            val button = Button(file.displayName())
            button.isMnemonicParsing = false
            button.tooltip = DialogHelper.tooltipFor(file.absolutePath)
            button.styleClass.addAll("font-large", "recent-project")
            button.setOnAction { onOpen(file) }
            children.add(button)
        }
    }
}

/** The links under the purchase button; their ids name actions of the welcome window. */
class HeaderControls : HBox() {
    private val rx = DialogHelper(HeaderControls::class, this)

    init {
        spacing = 10.0
        children.add(rx.link("iso27001"))
    }
}

/** Fills menus with the action items of a [DialogHelper]. */
object MenuBuilder {
    /** Adds the items named [names] ("separator" gives a separator) and shows their current flags. */
    fun applyItems(menu: Menu, helper: DialogHelper, vararg names: String): Menu {
        menu.items.addAll(helper.menuItems(*names))
        helper.updateFlags()
        return menu
    }

    /** The same for the UI scale items, which are check items ticked by their `selected` flags. */
    fun applyUiScale(menu: Menu, helper: DialogHelper, vararg names: String): Menu = applyItems(menu, helper, *names)
}

/** Images from the class path. */
object ImageLoader {
    class LoadedImage(private val path: String) {
        fun image(): Image = Image(
            ImageLoader::class.java.getResource("/" + path.removePrefix("/"))?.toExternalForm()
                ?: throw IllegalArgumentException("No image $path on the class path")
        )
    }

    fun load(path: String): LoadedImage = LoadedImage(path)
}

/** Theme preferences that apply to every window. */
object ThemeUtil {
    object Preferences {
        /** The themes' stylesheets build on Modena, the default user-agent stylesheet. */
        fun applyDefaults() {
            Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA)
        }
    }

    fun preferences(): Preferences = Preferences
}

/** Usage events that are logged. */
enum class UsageEvent { WELCOME_CLOSE }

/** Runs work on the JavaFX thread after the current event. */
object TaskScheduler {
    fun execute(action: () -> Unit) = javafx.application.Platform.runLater(action)
}

/** The shared pool for background work such as uploads. */
object BackgroundTasks {
    val shared: java.util.concurrent.ExecutorService = DialogHelper.secondaryExecutor()
}
