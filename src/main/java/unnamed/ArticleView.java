package unnamed;

import java.util.function.Consumer;

import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

/**
 * A list of articles; a primary double-click on the selected one hands it to the editor given.
 */
final class ArticleView extends BorderPane {
    private final ListView<Object> listView = new ListView<>();
    private final Consumer<Object> editor;

    ArticleView(Consumer<Object> editor) {
        this.editor = editor;
        setCenter(listView);
        listView.addEventHandler(MouseEvent.MOUSE_CLICKED, new ArticleDoubleClickHandler(this));
    }

    static ListView<Object> getListView(ArticleView view) {
        return view.listView;
    }

    void editArticle() {
        editor.accept(listView.getSelectionModel().getSelectedItem());
    }
}
