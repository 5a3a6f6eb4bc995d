/*
 * List cell that shows each Attachment as a numbered line of its name, and clears the text for
 * empty or null rows.
 */
package unnamed;

import com.alravia.common_ai.conversation.message.AiContent.Attachment;

import javafx.scene.control.ListCell;

public final class AttachmentCell extends ListCell<Attachment> {

    final Composer owner;

    public AttachmentCell(Composer composer) {
        super();
        this.owner = composer;
    }

    @Override
    public void updateItem(Attachment item, boolean empty) {
        super.updateItem(item, empty);
        // getIndex is zero-based, so row 0 shows "1. name". The int addition runs before the
        // string joins because evaluation goes left to right.
        String text = !empty && item != null ? this.getIndex() + 1 + ". " + item.getName() : null;
        this.setText(text);
    }
}
