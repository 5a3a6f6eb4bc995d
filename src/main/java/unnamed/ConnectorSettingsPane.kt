/*
 * Settings page for a single connector. It holds a read-only checkbox, four radio buttons that
 * pick the environment highlight, and a schema-mapping button. A Java line shows the running
 * vendor, version and home, with a button that opens that home folder. updateFromConnector copies
 * the connector's read-only flag and environment into the controls. saveToConnector writes both
 * back and reports whether either changed. The schema-mapping action needs the host scene to be a
 * ConnectorWorkspace whose project has schemas; it saves the host before starting its task.
 */
package unnamed

import javafx.scene.control.CheckBox
import javafx.scene.control.RadioButton
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import java.io.File

class ConnectorSettingsPane(
    private val host: ConnectorHost,
) : GridPane() {
    private val binder = DialogHelper(ConnectorSettingsPane::class, this)
    /**
     * Read once at construction, so loading, saving and the mapping task all act on this same
     * object even if host.connector() later returns another.
     */
    private val connector = host.connector()
    private val readOnlyCheck: CheckBox = binder.checkBox("readOnlyCheck", false)
    private val normalRadio: RadioButton = binder.radioButton("HighlightNormalRadio", selected = true)
    private val productionRadio: RadioButton = binder.radioButton("HighlightProductionRadio")
    private val testRadio: RadioButton = binder.radioButton("HighlightTestRadio")
    private val developmentRadio: RadioButton = binder.radioButton("HighlightDevelopmentRadio")

    init {
        // The flag is true only while the host scene is a ConnectorWorkspace; its name matches the
        // one on editSchemaMapping's @FxAction.
        binder.addFlag("flagHasWorkspace") { host.scene() is ConnectorWorkspace }
        ToggleGroupBinder(
            developmentRadio,
            normalRadio,
            productionRadio,
            testRadio,
        )

        GridLayouts.create(this)
            .setColumnWidths(-2, -1, -2)
            .add(Glyphs.visibility().node(StyleClasses.base(), StyleClasses.accent()), "0,0,r,c")
            .add(binder.separator("visibilitySeparator"), "1,0,2,0,f,c")
            .add(readOnlyCheck, "1,1,2,1,l,c")
            .add(binder.label("schemaMappingLabel"), "0,2,r,c")
            .add(binder.button("editSchemaMapping"), "1,2,l,c")
            .add(Glyphs.ui().node(StyleClasses.base(), StyleClasses.accent()), "0,3,r,c")
            .add(binder.separator("uiSeparator"), "1,3,2,3,f,c")
            .add(binder.label("highlight"), "0,4,r,c")
            .add(
                LayoutUtils.withSpacing(HBox()).fill(
                    normalRadio,
                    productionRadio,
                    developmentRadio,
                    testRadio,
                ),
                "1,4,2,4,l,c",
            )
            .add(binder.label("javaLabel"), "0,5,r,c")
            .add(
                LayoutUtils.trailing(LayoutUtils.withSpacing(HBox())).fill(
                    binder.label(
                        "javaVersion",
                        System.getProperty("java.vendor"),
                        System.getProperty("java.version"),
                        System.getProperty("java.home"),
                    ).apply { isMnemonicParsing = false },
                    binder.button("openJavaFolder"),
                ),
                "1,5,2,5,l,c",
            )

        binder.finish()
    }

    @FxAction("flagHasWorkspace")
    fun editSchemaMapping() {
        // Without a workspace the action does nothing.
        val workspace = host.scene() as? ConnectorWorkspace ?: return
        // A project with no schemas gets an alert instead of a task.
        if (workspace.project().schemas.isEmpty()) {
            binder.alert(scene, "editSchemaMappingEmptyProject")
            return
        }
        // Pending edits are saved before the task starts; the dialog stays open.
        host.save()
        host.rx.runTask(SchemaMappingTask(workspace, this, host, connector))
    }

    @FxAction
    fun openJavaFolder() {
        Browsers.openFolder(File(System.getProperty("java.home")))
    }

    fun updateFromConnector() {
        readOnlyCheck.isSelected = connector.isReadOnly
        // The else branch covers Normal and any other environment value, so exactly one radio is
        // set on every path.
        when (connector.environment) {
            Environment.Production -> productionRadio.isSelected = true
            Environment.Development -> developmentRadio.isSelected = true
            Environment.Test -> testRadio.isSelected = true
            else -> normalRadio.isSelected = true
        }
    }

    fun saveToConnector(): Boolean {
        // Both setters run into separate vals first; combining the calls directly with || would
        // skip the second setter whenever the first reported a change.
        val readOnlyChanged = connector.setReadOnly(readOnlyCheck.isSelected)
        val environmentChanged = connector.setEnvironment(selectedEnvironment())
        return environmentChanged || readOnlyChanged
    }

    private fun selectedEnvironment(): Environment =
        when {
            testRadio.isSelected -> Environment.Test
            developmentRadio.isSelected -> Environment.Development
            productionRadio.isSelected -> Environment.Production
            else -> Environment.Normal
        }
}
