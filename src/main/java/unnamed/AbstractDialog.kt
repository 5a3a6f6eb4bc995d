/*
 * Adds to BaseDialog a helper that shows the dialog and reports whether it ended on an OK-type
 * button. The constructors only pass the owner and modality on to BaseDialog.
 */
package unnamed

import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.control.ButtonType
import javafx.stage.Modality
import javafx.stage.Window

abstract class AbstractDialog : BaseDialog {
    constructor(parent: DialogOwner) : super(parent)
    constructor(parent: DialogOwner, modal: Modality) : super(parent, modal)
    constructor(parent: Window) : super(parent)
    constructor(parent: Window, modal: Modality) : super(parent, modal)
    constructor(workspace: Workspace) : super(workspace)

    fun showDialogIsResultOkDone(): Boolean {
        showDialog()
        // A null result counts as not confirmed. Identity comparison is enough because ButtonData
        // is an enum.
        if (result != null && (result!! as ButtonType).buttonData === ButtonData.OK_DONE) {
            return true
        }
        return false
    }
}
