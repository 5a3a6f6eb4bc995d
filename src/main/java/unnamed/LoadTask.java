/*
 * Background JavaFX task. It sets up the panel's default model in call(); on success it shows the
 * intro and refreshes the model link and the conversation list.
 */
package unnamed;

import javafx.concurrent.Task;

import kotlin.Unit;

public final class LoadTask extends Task<Unit> {

    final AiChatPanel owner;

    LoadTask(AiChatPanel panel) {
        super();
        this.owner = panel;
    }

    protected void load() {
        AiChatPanel.initDefaultModel(this.owner);
    }

    @Override
    protected void succeeded() {
        this.owner.showIntro();
        this.owner.getController().updateModelLink();
        this.owner.getController().getConversationList().refresh();
    }

    @Override
    public Unit call() {
        this.load();
        return Unit.INSTANCE;
    }
}
