package unnamed

import java.util.Optional
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Brings the custom header bar to dialogs.
 *
 * Oculta el header nativo de javafx y lo sustituye por uno más bonito.
 */
object DialogHeaders {
    @JvmStatic
    fun createHeader(dialog: Dialog<*>, description: String?): HBox? {
        // A null or empty header text means no custom header is built, and the dialog's native
        // header and graphic are left as they are.
        val text = dialog.dialogPane.headerText
            ?.takeIf(String::isNotEmpty)
        return text?.let {title ->
            // Obtenemos el ícono y se lo quitamos al dialog.
            val icon: Node? = dialog.graphic.also {
                dialog.dialogPane.graphic = null
            }
            // Clearing the header text hides the native header, so only the custom one shows.
            dialog.dialogPane.headerText = null

            // Any non-null description, even an empty one, gives the two-line titled header; only
            // null gives the compact one.
            val header = if (description == null)
                buildSimpleHeader(title, icon) else
                buildTitledHeader(title, description, icon)

            header
                .also { it.styleClass.add("header-panel") }
        }
    }

    // Construye el header más compacto.
    private fun buildSimpleHeader(title: String, icon: Node?): HBox{
        return HBox(
            Label(title).apply { 
                isWrapText = true
            },
            spacer()
        ).also { header ->
            header.applyHeaderLayout()
            // Mostramos el ícono si estaba presente.
            icon?.let { 
                header.children.add(Label(null, it))
            }
        }
    }

    // Construye el header del dialog.
    private fun buildTitledHeader(title: String, description: String, icon: Node?): HBox{
        return HBox(
            VBox(
                Label(title).styled("header-title"),
                Label(description).styled("header-description").also {
                    it.isWrapText = true
                }
            ).withStyleClass("header-texts")
        ).withStyleClass("header-panel-titled").also { header ->
            HBox.setHgrow(header.children[0], Priority.ALWAYS)
            header.applyHeaderLayout()
            // Mostramos el ícono si estaba presente.
            icon?.let {
                // Index 0 puts the icon before the texts, while the compact header appends it
                // after the spacer.
                header.children.add(
                    0,
                    StackPane(it)
                        .withStyleClass("header-icon")
                )
            }
        }
    }
    
    
    
    /**
    * Muestra un dialog con el header bien bonito y el resto del contenido va pieza por pieza...
    */
    @JvmStatic
    fun <T> showDialogWithHeader(dialog: Dialog<T>): Optional<T> {
        // DragController is added first, so it stays above the header and the content.
        val container: VBox = VBox(
            DragController(dialog)
        )

        // Le pedimos la descripción si la implementa. pero solo sería un string que puede ser nulo...
        val description = (dialog as? HeaderDescribed)
            ?.headerDescription

        // Construimos el header si existía.
        val headerPanel: HBox? = createHeader(dialog, description)

        headerPanel?.let { container.children.add(it) }

        val visualContent = dialog.dialogPane.content
        visualContent?.let { 
            container.children.add(
                BorderPane(it).let { pane ->
                    VBox.setVgrow(pane, Priority.ALWAYS)
                    pane.padded()
                }
            )
        }

        // The original content already sits inside container, so replacing the pane content keeps
        // it.
        dialog.dialogPane.content = container
        // Cleared here too, so the graphic never shows natively, even when no header was built.
        dialog.graphic = null

        // Called after the content swap and before showing, so it works on the final layout.
        val scene: Scene = dialog.dialogPane.scene
        scene.adjustWindow()

        // Blocks until the dialog closes, and a null result comes back as an empty Optional.
        return dialog.showAndWait()
    }
}
