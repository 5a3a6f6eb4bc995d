package unnamed;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Transparent, non-modal stage that paints a translucent rounded rectangle.
 */
public final class SnapPreviewWindow {
    private final StackPane container;
    private final Stage stage;

    public final Stage getStage() {
        return stage;
    }

    /**
     * Shows the preview, or requests focus for it when already showing.
     */
    public final void showOrFocus() {
        // A showing stage is only asked for focus; it is never shown twice.
        if (!stage.isShowing()) {
            stage.show();
        } else {
            stage.requestFocus();
        }
    }

    /**
     * Closes the preview stage.
     */
    public final void hide() {
        // close() only hides the Stage. The instance is kept, so showOrFocus can show it again.
        stage.close();
    }

    /**
     * Closes the preview stage.
     */
    public final void destroy() {
        stage.close();
    }

    public SnapPreviewWindow() {
        container = new StackPane();
        // The translucent rounded fill is only visible because both the scene fill and the stage
        // style are transparent.
        container.setStyle("-fx-background-color: #33a02777; -fx-background-radius: 8;");

        stage = new Stage();
        // Style and modality must be set before the stage is first shown, or these calls throw.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.NONE);
        stage.setScene(new Scene(container, Color.TRANSPARENT));
    }
}
