/*
 * Gathers shared UI helpers. Executors and UI scale are read through DialogHelper on every access,
 * resources are looked up on the thread's context class loader, and tooltips share one
 * configuration. setHelpTooltip builds on createTooltip, switching to an HTML label graphic when
 * the text begins with an html tag.
 */
package unnamed

import java.util.Optional
import java.util.concurrent.ExecutorService
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Control
import javafx.scene.control.Tooltip
import javafx.util.Duration

/**
 * Common singleton that provides UI components that are used at several locations in the application.
 */
object UiHelper {

    val primaryExecutor: ExecutorService
        get() = DialogHelper.primaryExecutor()

    val secondaryExecutor: ExecutorService
        get() = DialogHelper.secondaryExecutor()

    @JvmStatic
    fun findResource(key: String): Optional<Buffer> {
        val loader = Thread.currentThread().contextClassLoader
        // Checks existence first, so a missing resource yields an empty Optional instead of
        // reaching loadResource.
        return if (loader.getResource(key) != null) {
            Optional.of(loadResource(key))
        } else {
            Optional.empty()
        }
    }

    @JvmStatic
    fun createHelpLink(): Node {
        return AppUi.helpIcon().create(ConstraintLabels.linkIcon())
    }

    fun createSupportLink(): Node {
        return AppUi.supportIcon().create(ConstraintLabels.linkIcon())
    }

    private fun addDialogButton(dialog: AlertDialog, type: ButtonType, text: String) {
        dialog.buttonTypes.add(type)
        val button = dialog.dialogPane.lookupButton(type)!! as Button
        button.setText(text)
        button.setMinWidth(Double.NEGATIVE_INFINITY)
    }

    val uiScale: UiScale
        get() = DialogHelper.uiScale()

    /**
     * Large scale maps to 1.0; any other scale maps to 0.75.
     */
    val scaleFactor: Double
        get() = if (uiScale== UiScale.Large) { 1.0 } else { 0.75 }

    @JvmStatic
    fun createTooltip(text: String?): Tooltip {
        val tooltip = Tooltip(text)
        tooltip.setShowDelay(Duration.millis(250.0))
        tooltip.setShowDuration(Duration.INDEFINITE)
        tooltip.setWrapText(true)
        tooltip.setMaxWidth(400.0)
        return tooltip
    }

    fun setHelpTooltip(control: Control, text: String?, withIcon: Boolean = false) {
        // Null, empty or whitespace-only text leaves the control's existing tooltip untouched.
        if (text == null || text.isBlank()) {
            return
        }
        if (withIcon && !control.getStyleClass().contains("tooltip-icon")) {
            control.getStyleClass().add("tooltip-icon")
        }
        val tooltip = createTooltip(null)
        // Leading whitespace and letter case are ignored, so "  <HTML>..." is also treated as
        // HTML.
        if (text.trimStart().lowercase().startsWith("<html>")) {
            // A value of -1 removes the 400-unit cap set in createTooltip, letting the HTML label
            // size the tooltip.
            tooltip.setMaxWidth(-1.0)
            val label = HtmlLabel(text, false)
            label.setMinWidth(Double.NEGATIVE_INFINITY)
            tooltip.setGraphic(label)
        } else {
            tooltip.setText(text)
        }
        control.setTooltip(tooltip)
    }
}
