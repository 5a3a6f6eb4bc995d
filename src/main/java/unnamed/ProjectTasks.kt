package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.store.ProjectLoader
import java.io.File
import java.nio.file.Files
import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.layout.VBox
import javafx.stage.Window
import org.apache.logging.log4j.LogManager

/**
 * Reads a project file in the background and opens it in an editor window; the file goes to the
 * recent projects and the welcome window closes. [run] may also be called on the JavaFX thread.
 */
open class OpenProjectTask(private val scene: Scene, private val file: File) : Task<Project>() {
    /** The editor the project opened in; null until it succeeded or when it is not supported. */
    var workspace: ConnectorWorkspace? = null
        private set

    override fun call(): Project {
        log.info { "Opening project $file" }
        return ProjectLoader().load(file)
    }

    override fun succeeded() {
        Browsers.current().add(file)
        workspace = WorkspaceHolder.openEditor(value, scene.window)
        if (workspace != null && scene is WelcomeScene) scene.window?.hide()
    }

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(OpenProjectTask::class.java)))
    }
}

/** Opens a project picked in the welcome window (recent projects, sample models). */
class ProjectImportTask(scene: WelcomeScene, file: File) : OpenProjectTask(scene, file)

/** Opens the file given on the command line through the banner's rules; no file, nothing to do. */
class ImportFileTask(private val file: File?, private val banner: LicenseBanner) : Task<Unit>() {
    override fun call() {
        if (file == null) return
        TaskScheduler.execute { banner.openFile(file) }
    }
}

/**
 * Fetches the sample models archive from the web site, unpacks it into the projects folder and
 * then offers its models in the welcome window.
 */
class SampleModelsTask(private val scene: WelcomeScene) : Task<Unit>() {
    override fun call() {
        val folder = AppPaths.projectsDir()
        val archive = Files.createTempFile("samples", ".zip")
        updateMessage(FontUrls.samplesZipUrl)
        SharedServices.downloader.download(FontUrls.samplesZipUrl, archive, isCancelled = ::isCancelled)
        val unpacked = Files.createTempDirectory("samples")
        ZipExtractor.extract(archive, unpacked)
        // The folder appears only once complete, since its presence decides what sampleModels does.
        Files.createDirectories(folder.parent)
        Files.move(unpacked, folder)
    }

    override fun succeeded() {
        scene.sampleModels()
    }
}

/** Tells that a feature needs the [edition] and offers the purchase page. */
class ProjectDialog(window: Window?, private val edition: LicenseEdition) : BaseDialog(window) {
    init {
        title = rx.text("dialog.title.text")
        headerText = rx.text("needs.text", edition.name)
    }

    override fun createContentPane(): Node = VBox(
        rx.paragraph("description"),
        rx.link("purchase") { Browsers.browse(ownerWindow().scene, PurchaseUrls.getPurchaseUrl()) },
    ).also { it.spacing = 10.0 }

    override fun createButtons() {
        addCloseButton()
    }
}
