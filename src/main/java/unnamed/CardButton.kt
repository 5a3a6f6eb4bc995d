/*
 * Builds a wide button whose graphic is a grid: an optional icon spanning both rows in column 0, a
 * localized title and wrapped description in column 1, and an arrow spanning both rows in column
 * 3. The key drives everything, selecting the localized texts, the icon, the node id and the
 * action that the button both fires and binds to.
 */
package unnamed

import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane

/**
 * A large button composed of an optional icon, a title, a description and an arrow.
 */
class CardButton(private val resources: DialogHelper, key: String, vararg args: String) : Button() {
    val title: String
    val longDescription: String
    val arrowLabel: Label

    init {

        // The vararg args fill placeholders in the title text only; the long description is
        // localized without them.
        title = resources.localize("${key}.text", *args)
        longDescription = resources.localize("${key}.longDescription.text")
        arrowLabel = Label(null, Components.arrowIcon().create(ConstraintLabels.leading(), "arrow"))

        val action = DialogHelper.actionKey(resources, key)
        setId(DialogHelper.nodeId(resources, key))

        val titleLabel = Label(title)
        titleLabel.getStyleClass().addAll("font-2xl", "title")
        titleLabel.setPadding(Paddings.title())
        titleLabel.setMaxWidth(Double.MAX_VALUE)

        var content = GridPane()
        content = GridLayouts.columns(content, -2, -2, -1, -2)
        content = GridLayouts.rows(content, -2, -1)
        content = GridLayouts.padding(content, 18)
        content = GridLayouts.margin(content, 4)
        content = GridLayouts.gaps(content, 5.0, 10.0)
        val iconNode = resources.iconNode(key)
        if (iconNode != null) {
            GridLayouts.add(content, iconNode, "0,0,0,1,l,c")
        }
        val description = Labels.withStyleClasses(
            resources.localizeLabel("${key}.description"),
            "text-muted", "line-height-large"
        )
        description.setWrapText(true)
        // Caps the wrapped description at 68 units of height so that a long text cannot stretch
        // the card vertically.
        description.setMaxHeight(68.0)

        GridLayouts.add(
            GridLayouts.add(
                GridLayouts.add(content, titleLabel, "1,0,l,c"),
                description, "1,1,l,c"
            ),
            arrowLabel, "3,0,3,1,c,c"
        )

        setGraphic(content)
        setMaxWidth(Double.MAX_VALUE)
        setWrapText(true)
        setOnAction(resources.actionHandler(action))
        DialogHelper.bindAction(resources, this, action)
    }
}
