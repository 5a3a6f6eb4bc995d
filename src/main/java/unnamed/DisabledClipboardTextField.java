package unnamed;

import javafx.scene.control.TextField;

/**
 * JavaFX [TextField] with copy and cut disabled.
 */
public final class DisabledClipboardTextField extends TextField {
    DisabledClipboardTextField() {
    }

    /**
     * Both overrides are left empty, so cut and copy actions on this field do nothing.
     */
    @Override
    public void cut() {
    }

    @Override public void copy() {}
}
