package unnamed;

import java.util.function.Consumer;

import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

/**
 * A list of articles; a primary double-click on the selected one hands it to the editor given.
 */
final class ArticleView<T> extends BorderPane {
    private final ListView<T> listView = new ListView<>();
    private final Consumer<T> editor;

    ArticleView(Consumer<T> editor) {
        this.editor = editor;
        setCenter(listView);
        listView.addEventHandler(MouseEvent.MOUSE_CLICKED, new ArticleDoubleClickHandler(this));
    }

    static <T> ListView<T> getListView(ArticleView<T> view) {
        return view.listView;
    }

    void editArticle() {
        editor.accept(listView.getSelectionModel().getSelectedItem());
    }
}
