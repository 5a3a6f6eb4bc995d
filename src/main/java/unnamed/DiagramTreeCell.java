/*
 * Renders a checkbox tree row for a TreeUnit as a single graphic. The checkbox sits on the left,
 * the unit's text in the centre and, when the shared counter yields a number, a small count on the
 * right. Text comes from UnitStringConverter, and the same labels and pane are refilled on every
 * update rather than recreated.
 */
package unnamed;

import com.alravia.dbschema.diagram.model.TreeUnit;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

public final class DiagramTreeCell extends CheckBoxTreeCell {
        /**
         * Static, so one counter serves every cell, and counts are looked up per item each time a
         * row updates.
         */
        public static final TreeCountCalculator counter = new TreeCountCalculator(null);
        private final Label nameLabel;
        private final Label countLabel;
        private final BorderPane rowPane;

        public DiagramTreeCell() {
            super();
            nameLabel = new Label();
            nameLabel.setMouseTransparent(true);
            countLabel = new Label();
            countLabel.setMouseTransparent(true);
            DialogUtil.styled(countLabel, "font-xs", "text-muted");
            rowPane = new BorderPane();
            rowPane.setCenter(nameLabel);

            // GRAPHIC_ONLY hides the cell's own text, so the name is visible only through
            // nameLabel inside rowPane.
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            BorderPane.setAlignment(nameLabel, Pos.CENTER_LEFT);
            BorderPane.setAlignment(countLabel, Pos.CENTER_RIGHT);
            BorderPane.setMargin(countLabel, new Insets(0.0, 0.0, 0.0, 8.0));
            // The converter supplies the text that the superclass places in getText, which
            // updateUnit then copies into nameLabel.
            setConverter((StringConverter)(new UnitStringConverter()));
        }

        public void updateUnit(final TreeUnit item, final boolean empty) {
            // The superclass call must run first, because it sets the checkbox graphic and the
            // text that are read below.
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }

            final Node checkGraphic = getGraphic();
            // When the superclass set no checkbox graphic, the row is left with no graphic at all.
            if (checkGraphic == null) {
                return;
            }

            BorderPane.setAlignment(checkGraphic, Pos.CENTER_LEFT);
            rowPane.setLeft(checkGraphic);
            nameLabel.setText(getText());

            // A null count removes the right-hand label entirely. A zero count still shows "0", so
            // zero and no count look different.
            final Integer count = counter.countOf(item);
            if (count == null) {
                rowPane.setRight(null);
            } else {
                countLabel.setText(String.valueOf(count.intValue()));
                rowPane.setRight(countLabel);
            }

            setGraphic(rowPane);
        }

        @Override
        public void updateItem(Object item, boolean empty) {
            updateUnit((TreeUnit) item, empty);
        }
    }
