/*
 * Reads editor state from ConnectorWorkspace and chooses which editor to refresh or open.
 * refreshActive scans the JavaFX windows for a showing ConnectorWorkspace scene and refreshes it,
 * while openEditor checks project support before creating a workspace.
 */
package unnamed

import com.alravia.dbschema.schema.Project

import java.nio.file.WatchService

import javafx.scene.Scene
import javafx.stage.Stage
import javafx.stage.Window

object EditorWindows {
    /**
     * Read from the workspace delegate on every access and not cached here.
     */
    internal val watchService: WatchService
        get() = ConnectorWorkspace.watchServiceDelegate().value

    var counter: Int
        get() = ConnectorWorkspace.counter()
        set(value) = ConnectorWorkspace.setCounter(value)

    val isActive: Boolean
        get() = ConnectorWorkspace.isActive()

    fun refreshActive() {
        // Nothing is refreshed when no showing editor exists.
        findFocusedEditor()?.let { ConnectorWorkspace.refresh(it) }
    }

    // Returns the focused showing editor, or else the last showing one found.
    private fun findFocusedEditor(): ConnectorWorkspace? {
        var editor: ConnectorWorkspace? = null
        for (window in Stage.getWindows()) {
            if (window is Stage) {
                val scene: Scene? = window.scene
                if (scene is ConnectorWorkspace && window.isShowing) {
                    if (window.isFocused) {
                        return scene
                    }
                    // Overwritten on each match, so when no editor is focused the last showing one
                    // in window order wins.
                    editor = scene
                }
            }
        }
        return editor
    }

    fun openEditor(project: Project, focusedWindow: Window?): ConnectorWorkspace? {
        if (!ProjectValidation.isSupported(project)) {
            // An unsupported project gets a dialog owned by focusedWindow and no editor, so
            // callers must handle null.
            ProjectDialog(focusedWindow, LicenseEdition.ARCHITECT).showDialog()
            return null
        }
        return ConnectorWorkspace(project, null)
    }
}
