/*
 * Mouse handler for an ArticleView list that calls editArticle on a primary-button double click.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class ArticleDoubleClickHandler implements EventHandler {
    final ArticleView owner;

    ArticleDoubleClickHandler(final ArticleView owner) {
        this.owner = owner;
    }

    public final void onArticleDoubleClick(final MouseEvent event) {
        // All three checks must hold: the primary button, a click count of exactly 2, and a
        // non-null selection. A triple click or an empty list does nothing.
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && ArticleView.getListView(owner).getSelectionModel().getSelectedItem() != null) {
            owner.editArticle();
        }
    }

    @Override
    public void handle(Event event) {
        // The cast assumes the handler is registered only for mouse events.
        onArticleDoubleClick((MouseEvent) event);
    }
}
