/*
 * Renders a ScriptItem tree row as one graphic pane. An icon sits on the left, the name and an
 * optional description sit in the centre, and the right shows a badge, a child count or nothing.
 * updateScript resets state left by reuse, then runs updateTooltip, updateGraphic and updateRight
 * against the same persistent labels and pane before installing rowPane. Items at the top two
 * levels (no parent, or a parent that has none) count as roots: they get a bold name and may show
 * the badge.
 */
package unnamed;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

final class ScriptTreeCell extends TreeCell {
        final ScriptTreeView owner;
        private final Label nameLabel;
        private final Label descriptionLabel;
        private final Label countLabel;
        private final Label badgeLabel;
        private final VBox contentBox;
        private final BorderPane rowPane;
        private final Tooltip tooltip;

        public ScriptTreeCell(final ScriptTreeView owner) {
            super();
            this.owner = owner;
            nameLabel = DialogUtil.styled(new Label(), "script-row-name");
            descriptionLabel = DialogUtil.styled(new Label(), "script-row-description", "text-muted");
            countLabel = DialogUtil.styled(new Label(), "script-row-count", "text-muted");
            // Created once, with text from the owner's resources and an icon, and reused on every
            // update.
            badgeLabel = DialogUtil.styled(new Label(owner.getRx().getString("examples.badge.text", new String[0]), AppUi.instance.getIcons().createIcon(new String[0])), "badge", "badge-neutral");
            contentBox = new VBox(new Node[]{nameLabel});
            rowPane = new BorderPane();
            tooltip = DialogHelper.factory.createTooltip(null);
            // GRAPHIC_ONLY keeps the cell's own text hidden even though updateScript sets it. A
            // pref width of 0 together with wrapping turned off lets long names be clipped by the
            // labels instead of widening the cell.
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setPrefWidth(0.0);
            nameLabel.setWrapText(false);
            descriptionLabel.setWrapText(false);
            rowPane.setCenter(contentBox);
            BorderPane.setAlignment(contentBox, Pos.CENTER_LEFT);
            BorderPane.setAlignment(countLabel, Pos.CENTER_RIGHT);
            BorderPane.setAlignment(badgeLabel, Pos.CENTER_RIGHT);
            BorderPane.setMargin(countLabel, new Insets(0.0, 0.0, 0.0, 8.0));
            BorderPane.setMargin(badgeLabel, new Insets(0.0, 0.0, 0.0, 8.0));
        }

        protected void updateScript(final ScriptItem item, final boolean empty) {
            super.updateItem(item, empty);
            // Removed on every call, including empty rows, because a reused cell may still carry
            // it from an earlier root row. Since it is always removed first, adding it again below
            // never leaves more than one copy.
            nameLabel.getStyleClass().remove("font-bold");
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                setTooltip(null);
                return;
            }

            final ScriptItem parent = item.getParent();
            // For example, an item with a null parent, or a child of such an item, counts as root,
            // while a grandchild does not.
            final boolean root = (parent != null ? parent.getParent() : null) == null;
            if (root) {
                nameLabel.getStyleClass().add("font-bold");
            }

            // The cell text is kept equal to nameLabel even though GRAPHIC_ONLY hides it.
            setText(item.getName());
            nameLabel.setText(item.getName());

            updateTooltip(item);
            updateGraphic(item);
            updateRight(item, root);
            setGraphic(rowPane);
        }

        private final void updateTooltip(final ScriptItem script) {
            final String desc = script.getDescription();
            // Only null removes the second line and the tooltip. An empty description is not null,
            // so it still shows an empty line and an empty tooltip.
            if (desc == null) {
                contentBox.getChildren().remove(descriptionLabel);
                setTooltip(null);
                return;
            }

            descriptionLabel.setText(desc);
            // The contains check stops descriptionLabel from being added twice when a reused cell
            // shows two described items in a row. JavaFX rejects a duplicate child.
            if (!contentBox.getChildren().contains(descriptionLabel)) {
                contentBox.getChildren().add(descriptionLabel);
            }

            tooltip.setText(desc);
            // A single tooltip instance is kept for the cell's lifetime: only its text is
            // replaced, and it is installed only when not already set.
            if (getTooltip() != tooltip) {
                setTooltip(tooltip);
            }
        }

        private final void updateGraphic(final ScriptItem script) {
            // Only a non-folder item with a file gets a file icon; folders and items without a
            // file get the placeholder icon. A new icon node is built on every update.
            final Node icon = script.hasFile() && !script.isFolder() ? Components.instance.getFileIcons().createIcon(new String[0]) : AppUi.instance.getNodeFactory().createIcon(new String[]{ConstraintLabels.instance.getPlaceholder()});
            rowPane.setLeft(icon);
            BorderPane.setAlignment(icon, Pos.CENTER_LEFT);
            BorderPane.setMargin(icon, new Insets(0.0, 4.0, 0.0, 0.0));
        }

        private final void updateRight(final ScriptItem script, final boolean root) {
            final Node right;
            // Precedence: a root whose badge is visible shows the badge, and a non-root folder
            // shows its child count, such as "3" for three children. A root without a visible
            // badge, or a non-root non-folder, shows nothing on the right.
            if (root && script.isBadgeVisible()) {
                right = badgeLabel;
            } else if (!root && script.isFolder()) {
                countLabel.setText(String.valueOf(script.getChildren().size()));
                right = countLabel;
            } else {
                right = null;
            }
            rowPane.setRight(right);
        }

        @Override
        public void updateItem(Object item, boolean empty) {
            updateScript((ScriptItem) item, empty);
        }
    }
