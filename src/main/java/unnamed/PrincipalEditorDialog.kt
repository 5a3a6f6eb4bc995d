/*
 * Edits permission plans, which are named sets of database users and roles with their role
 * memberships and per-object privilege grants, and shows a read-only script generated from the
 * selected plan. Plans are loaded through PermissionPlanStore. The selected plan fills the
 * principal list, which the search field filters, and the selected principal fills the editor
 * fields, membership chips and grant table. Each edit changes the plan's objects in place and then
 * calls savePlan, which stores the plan, repaints the list and regenerates the preview. The
 * updating flag is raised while the code itself fills controls, so that change and focus listeners
 * neither write those values back nor reload the editor.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.schema.security.DbPrincipal
import com.alravia.dbschema.schema.security.PermissionPlan
import com.alravia.dbschema.schema.security.PrincipalGrant

import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.SplitMenuButton
import javafx.scene.control.SplitPane
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Modality
import javafx.util.Callback

import org.apache.logging.log4j.LogManager

class PrincipalEditorDialog(private val owner: DialogOwner) : AbstractDialog(owner, Modality.NONE), DialogOwner {

    companion object {
        /**
         * Shared by every instance; used only to log save and preview failures.
         */
        private val logger = LogWrapper(LogManager.getLogger(loggerNameOf(javaClass)))
    }

    private val project = owner.workspace.currentProject()
    private val dbms = Dbms.get(project.dbId)
    /**
     * A mutable copy, so adding or deleting a plan changes this list directly; addPlan and
     * deletePlan keep it in step with PermissionPlanStore.
     */
    private val plans = PermissionPlanStore.loadPlans(project).toMutableList()
    /**
     * Starts on the first stored plan, or null when there are none, which disables the
     * plan-dependent actions through flagHasPlan.
     */
    private var selectedPlan: PermissionPlan? = plans.firstOrNull()
    /**
     * Only showPrincipal sets this, so it always matches what the editor fields display; the edit
     * handlers act on it through runOnSelectedPrincipal.
     */
    private var selectedPrincipal: DbPrincipal? = null
    /**
     * True while controls are filled from the model; listeners check it so that programmatic
     * changes are not taken as user edits.
     */
    private var updating = false

    private val planBox = ComboBox<PermissionPlan>()
    private val principalItems = FXCollections.observableArrayList<DbPrincipal>()
    private val filteredPrincipals = FilteredList(principalItems)
    private val principalList = ListView<DbPrincipal>()
    private val searchField = rx.textField("filterField").styled("search-field")
    private val addPrincipalButton = SplitMenuButton()
    private val nameField = rx.textField("nameField")
    private val kindBox = ComboBox<PrincipalKind>()
    private val databaseField = rx.textField("databaseField")
    private val optionsField = rx.textField("optionsField")
    private val memberOfPane = FlowPane()
    private val addMemberButton = rx.menuButton("addMember", false)
    private val grantTable = TableView<PrincipalGrant>()
    private val addGrantButton = rx.menuButton("addGrant", false)
    /**
     * Document-model projects get a JavaScript preview and all others SQL; the same test decides
     * between the database and options fields in createContentPane.
     */
    private val preview = ScriptPreview(if (usesDocumentModel(project)) ScriptLanguage.JavaScript else ScriptLanguage.SQL)

    init {
        // These flags are read by the enabledBy values of the @UiAction methods below, so they
        // must be refreshed after any change to the plan, principal or grant selection.
        rx.flag("flagHasPlan") { selectedPlan != null }
        rx.flag("flagPrincipalSelected") { principalList.selectionModel.selectedItem != null }
        rx.flag("flagGrantSelected") { grantTable.selectionModel.selectedItem != null }

        planBox.cellFactory = Callback { PlanListCell() }
        planBox.buttonCell = PlanListCell()
        // Ignored while refreshPlanList fills the box, so callers of that method must call
        // refreshPrincipals themselves when the plan changes.
        planBox.selectionModel.selectedItemProperty().addListener { _, _, plan ->
            if (!updating && plan != null) {
                selectedPlan = plan
                refreshPrincipals()
            }
        }

        principalList.styleClass.add("row-list")
        principalList.items = filteredPrincipals
        principalList.placeholder = rx.messageLabel("noPrincipals")
        principalList.cellFactory = Callback { PrincipalListCell() }
        // Flags are refreshed even while updating, but the editor is reloaded only for selections
        // made by the user or by refreshPrincipals.
        principalList.selectionModel.selectedItemProperty().addListener { _, _, principal ->
            if (!updating) showPrincipal(principal)
            rx.refreshFlags()
        }
        BaseDialog.setRegionSize(principalList, 280.0, 420.0)
        searchField.textProperty().addListener { _, _, filter -> applyPrincipalFilter(filter) }

        kindBox.items.setAll(PrincipalKind.USER, PrincipalKind.ROLE)
        kindBox.cellFactory = Callback { PrincipalKindCell() }
        kindBox.buttonCell = PrincipalKindCell()
        nameField.setOnAction { commitNameEdit() }
        // Enter and focus loss both commit the name, so a commit can run twice; the second run
        // finds the name unchanged and returns early.
        nameField.focusedProperty().addListener { _, _, focused -> if (!focused) commitNameEdit() }
        // runOnSelectedPrincipal skips this while showPrincipal is setting kindBox.value, so
        // showing a principal never re-saves its kind.
        kindBox.valueProperty().addListener { _, _, kind ->
            runOnSelectedPrincipal { principal ->
                if (kind != null && principal.kind != kind) {
                    principal.kind = kind
                    savePlan()
                }
            }
        }
        databaseField.focusedProperty().addListener { _, _, focused ->
            if (!focused) runOnSelectedPrincipal { principal ->
                if (principal.database != databaseField.text.trim().ifEmpty { null }) {
                    principal.database = databaseField.text.trim().ifEmpty { null }
                    savePlan()
                }
            }
        }
        optionsField.focusedProperty().addListener { _, _, focused ->
            if (!focused) runOnSelectedPrincipal { principal ->
                if (principal.options != optionsField.text.trim().ifEmpty { null }) {
                    principal.options = optionsField.text.trim().ifEmpty { null }
                    savePlan()
                }
            }
        }

        addPrincipalButton.graphic = Icons.user().node()
        addPrincipalButton.tooltip = DialogHelper.tooltip(rx.text("addPrincipal.tooltip"))
        // Clicking the main part of the split button adds a user; the menu offers both the user
        // and the role action.
        addPrincipalButton.setOnAction { addUser() }
        addPrincipalButton.items.setAll(
                rx.actionMenuItem("addUser"),
                rx.actionMenuItem("addRole")
        )

        memberOfPane.hgap = 6.0
        memberOfPane.vgap = 6.0
        // Both menus are rebuilt each time they open, so they reflect the current plan, principal
        // and memberships.
        addMemberButton.setOnShowing { refreshRoleMenu() }
        addGrantButton.setOnShowing { refreshObjectMenu() }

        grantTable.columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
        grantTable.placeholder = rx.messageLabel("noGrants")
        BaseDialog.setRegionSize(grantTable, 640.0, 220.0)
        preview.enableEditing(false)
        BaseDialog.setRegionSize(preview, 640.0, 160.0)
        // Only the flags change on grant selection; removeGrant reads the selected grant when it
        // is invoked.
        grantTable.selectionModel.selectedItemProperty().addListener { _, _, _ -> rx.refreshFlags() }

        // The plan list is filled first so that refreshPrincipals works from the selected plan;
        // refreshPrincipals then selects the first principal, if there is one.
        refreshPlanList()
        refreshPrincipals()
        setInitFocusedNode(principalList)
    }

    override fun getWorkspace(): Workspace =
        owner.workspace

    /**
     * A toolbar for the plan actions sits above a horizontal split, with the filtered principal
     * list on the left and the selected principal's details, grants and preview on the right.
     */
    override fun createContentPane(): Node {
        val toolBar = HBox().spaced().aligned(Pos.CENTER_LEFT).withChildren(
                rx.label("planLabel"),
                planBox,
                createActionButton("addPlan") { addPlan() },
                createActionButton("renamePlan") { renamePlan() },
                createActionButton("deletePlan") { deletePlan() },
                spacer(),
                rx.button("synchronizePlan"),
                spacer(),
                Label(dbms.displayNameOrDbId).withStyleClass("text-muted")
        )

        val principalActionsPane = HBox().padded().withChildren(addPrincipalButton, spacer(), rx.button("deletePrincipal"))
        val principalPane = VBox().compact().withChildren(searchField, principalList, principalActionsPane)
        VBox.setVgrow(principalList, Priority.ALWAYS)

        val headerPane = HBox().spaced().aligned(Pos.CENTER_LEFT)
                .withChildren(rx.label("nameLabel"), nameField, rx.label("kindLabel"), kindBox)
        // Document-model projects edit the principal's database here, and all other projects edit
        // its free-form options.
        if (usesDocumentModel(project)) {
            headerPane.withChildren(rx.label("databaseLabel"), databaseField)
        } else {
            headerPane.withChildren(rx.label("optionsLabel"), optionsField)
        }

        val roleMemberPane = HBox().spaced().aligned(Pos.CENTER_LEFT)
                .withChildren(rx.label("memberOfLabel"), memberOfPane, spacer(), addMemberButton)
        HBox.setHgrow(memberOfPane, Priority.ALWAYS)

        val grantBarPane = HBox().spaced().aligned(Pos.CENTER_LEFT)
                .withChildren(rx.label("grantsLabel"), spacer(), addGrantButton, rx.button("removeGrant"))

        val detailPane = VBox().spaced()
                .withChildren(headerPane, roleMemberPane, grantBarPane, grantTable, rx.label("previewLabel"), preview)
        VBox.setVgrow(grantTable, Priority.ALWAYS)

        val split = SplitPane(principalPane.padded(3.0), detailPane.padded(3.0))
        split.orientation = Orientation.HORIZONTAL
        split.setDividerPositions(0.28)
        // The principal side keeps its width when the dialog is resized, so the extra space goes
        // to the grant table and preview.
        SplitPane.setResizableWithParent(principalPane, false)

        val content = VBox().spaced().withChildren(toolBar, split)
        VBox.setVgrow(split, Priority.ALWAYS)
        BaseDialog.setRegionSize(content, 1050.0, 680.0)
        return content
    }

    override fun createButtons() {
        addCloseButton()
        addHelpButton("users-roles.html")
    }

    /**
     * No data is applied when the dialog closes, because every edit is saved as it is made.
     */
    override fun apply() = DialogResult.CLOSE

    /**
     * The items and the selection are set while updating is on, so the combo listener does not
     * trigger a second principal reload.
     */
    private fun refreshPlanList() {
        updating = true
        try {
            planBox.items.setAll(plans)
            planBox.selectionModel.select(selectedPlan)
        } finally {
            updating = false
        }
    }

    /**
     * A cancelled or blank answer creates nothing; otherwise the new plan is saved, selected and
     * shown.
     */
    private fun addPlan() {
        val name = rx.askTextWithDefault(ownerScene(), rx.text("newPlanName.text"), proposePlanName())
        if (name.isNullOrBlank()) return
        val plan = PermissionPlan(project, name.trim())
        PermissionPlanStore.save(plan)
        plans += plan
        selectedPlan = plan
        refreshPlanList()
        refreshPrincipals()
    }

    /**
     * The comparison ignores case. Example: with plans "Production" and "production_2", index 2 is
     * taken, so "production_3" is proposed.
     */
    private fun proposePlanName(): String {
        if (plans.none { it.name.equals("production", true) }) return "production"
        var index = 2
        while (plans.any { it.name.equals("production_$index", true) }) index++
        return "production_$index"
    }

    /**
     * A cancelled, blank or unchanged name does nothing; only the combo box is refreshed, because
     * the principals stay the same.
     */
    private fun renamePlan() {
        val plan = selectedPlan ?: return
        val name = rx.askTextWithDefault(ownerScene(), rx.text("newPlanName.text"), plan.name) ?: return
        if (name.isBlank() || name.trim() == plan.name) return
        PermissionPlanStore.rename(plan, name.trim())
        refreshPlanList()
    }

    /**
     * After deletion the first remaining plan, or null, becomes the selection.
     */
    private fun deletePlan() {
        val plan = selectedPlan ?: return
        if (!rx.confirm(ownerScene(), rx.text("confirmDeletePlan.text", plan.name), rx.text("deletePlan.text"))) return
        PermissionPlanStore.delete(plan)
        plans -= plan
        selectedPlan = plans.firstOrNull()
        refreshPlanList()
        refreshPrincipals()
    }

    /**
     * Clears the editor first, then selects the first row, whose selection listener fills the
     * editor again; with no plan the list is empty and the add button is disabled.
     */
    private fun refreshPrincipals() {
        principalItems.setAll(selectedPlan?.principals ?: emptyList())
        addPrincipalButton.isDisable = selectedPlan == null
        showPrincipal(null)
        if (principalItems.isNotEmpty()) principalList.selectionModel.select(0)
        updatePreview()
        rx.refreshFlags()
    }

    /**
     * A null or blank filter shows every principal; otherwise names are matched case-insensitively
     * as substrings, so "adm" matches "Admin_Role".
     */
    private fun applyPrincipalFilter(filter: String?) {
        val text = filter?.trim() ?: ""
        if (text.isEmpty()) {
            filteredPrincipals.setPredicate { true }
        } else {
            filteredPrincipals.setPredicate { it.name.contains(text, ignoreCase = true) }
        }
    }

    @UiAction(enabledBy = "flagHasPlan")
    fun addUser() {
        addPrincipal(PrincipalKind.USER)
    }

    @UiAction(enabledBy = "flagHasPlan")
    fun addRole() {
        addPrincipal(PrincipalKind.ROLE)
    }

    /**
     * The proposed name is built from "user" or "role" by plan.principals.proposeName; a cancelled
     * or blank answer adds nothing.
     */
    private fun addPrincipal(kind: PrincipalKind) {
        val plan = selectedPlan ?: return
        val name = rx.askTextWithDefault(ownerScene(), rx.text("principalName.text"),
                plan.principals.proposeName(if (kind == PrincipalKind.USER) "user" else "role")) ?: return
        if (name.isBlank()) return
        val principal = plan.createPrincipal(name.trim(), kind)
        // In document-model projects a new principal defaults to the first schema's name as its
        // database, or null when the project has no schemas.
        if (usesDocumentModel(project)) {
            principal.database = project.schemas.firstOrNull()?.name
        }
        savePlan()
        principalItems.setAll(plan.principals)
        // Selecting the new principal shows it in the editor through the list's selection
        // listener.
        principalList.selectionModel.select(principal)
    }

    @UiAction(enabledBy = "flagPrincipalSelected")
    fun deletePrincipal() {
        val plan = selectedPlan ?: return
        val principal = principalList.selectionModel.selectedItem ?: return
        if (!rx.confirm(ownerScene(), rx.text("confirmDeletePrincipal.text", principal.name), rx.text("deletePrincipal.text"))) return
        // The principal is marked for deletion and the plan refreshed before saving; the list is
        // then reloaded from plan.principals.
        principal.markForDeletion()
        plan.refresh()
        savePlan()
        principalItems.setAll(plan.principals)
    }

    /**
     * Every editing control is disabled when principal is null, and all controls, chips and grant
     * columns are refilled inside the updating guard so that none of their listeners write back.
     */
    private fun showPrincipal(principal: DbPrincipal?) {
        updating = true
        try {
            selectedPrincipal = principal
            nameField.isDisable = (principal == null)
            kindBox.isDisable = (principal == null)
            databaseField.isDisable = (principal == null)
            optionsField.isDisable = (principal == null)
            addMemberButton.isDisable = (principal == null)
            addGrantButton.isDisable = (principal == null)
            nameField.text = principal?.name ?: ""
            kindBox.value = principal?.kind
            databaseField.text = principal?.database ?: ""
            optionsField.text = principal?.options ?: ""
            refreshMemberOf()
            grantTable.items = FXCollections.observableArrayList(principal?.grants ?: emptyList())
            refreshGrantColumns()
        } finally {
            updating = false
        }
    }

    /**
     * The single gate for edits: it does nothing while controls are being filled or when no
     * principal is shown.
     */
    private fun runOnSelectedPrincipal(block: (DbPrincipal) -> Unit) {
        if (updating) return
        selectedPrincipal?.let(block)
    }

    private fun commitNameEdit() {
        runOnSelectedPrincipal { principal ->
            val plan = selectedPlan ?: return@runOnSelectedPrincipal
            val newName = nameField.text.trim()
            // An empty or unchanged name puts the principal's current name back in the field
            // without saving.
            if (newName.isEmpty() || newName == principal.name) {
                nameField.text = principal.name
                return@runOnSelectedPrincipal
            }
            // A name rejected by isWrongName shows the duplicateName message and restores the old
            // name.
            if (plan.principals.isWrongName(newName, principal)) {
                showError(rx.text("duplicateName.text", newName))
                nameField.text = principal.name
                return@runOnSelectedPrincipal
            }
            principal.rename(newName)
            savePlan()
            principalItems.setAll(plan.principals)
            // The selection is restored with updating set, so the listener does not rebuild the
            // editor for the renamed principal.
            updating = true
            try {
                principalList.selectionModel.select(principal)
            } finally {
                updating = false
            }
        }
    }

    /**
     * A failed save is logged and shown, not rethrown; the list repaint and preview update still
     * run, even when no plan is selected.
     */
    private fun savePlan() {
        selectedPlan?.let { plan ->
            try {
                PermissionPlanStore.save(plan)
            } catch (ex: Exception) {
                logger.error(ex) { "cannot save the permission plan '${plan.name}'" }
                rx.showException(ownerScene(), ex)
            }
        }
        principalList.refresh()
        updatePreview()
    }

    /**
     * Rebuilds one chip per membership, labelled "name @ database" when the membership has a
     * database. A chip's remove button marks that membership for deletion, refreshes the
     * principal, redraws the chips and saves.
     */
    private fun refreshMemberOf() {
        memberOfPane.children.clear()
        val principal = selectedPrincipal ?: return
        for (role in principal.memberOf) {
            val label = if (role.database != null) "${role.name} @ ${role.database}" else role.name
            val removeButton = Button(null, Icons.remove().node())
            removeButton.styleClass.add("row-action")
            removeButton.setOnAction {
                role.markForDeletion()
                principal.refresh()
                refreshMemberOf()
                savePlan()
            }
            val chip = HBox().padded().aligned(Pos.CENTER_LEFT).styled("badge")
            memberOfPane.children.add(chip.withChildren(Label(label), removeButton))
        }
    }

    private fun refreshRoleMenu() {
        addMemberButton.items.clear()
        val plan = selectedPlan ?: return
        val principal = selectedPrincipal ?: return
        // Existing memberships are compared by lowercased name, so a role named "Admin" hides a
        // menu entry for "admin".
        val alreadyMember = principal.memberOf.map { it.name.lowercase() }.toSet()
        for (role in plan.principals) {
            // Only roles are offered, never the principal itself.
            if (role.kind != PrincipalKind.ROLE || role === principal) continue
            if (role.name.lowercase() in alreadyMember) continue
            val item = createMenuItem(role.name, Icons.role().node())
            item.setOnAction { createMemberOf(role.name, role.database) }
            addMemberButton.items.add(item)
        }
        // System principals come as one comma-separated string. Entries are trimmed, and blank
        // ones, ones containing '%' and existing memberships are dropped, so "admin, read%, , dbo"
        // yields admin and dbo.
        val system = dbms.securitySystemPrincipals.value() ?: ""
        val systemRoles = system.split(",").map { it.trim() }.filter { name ->
            name.isNotEmpty() && !name.contains("%") && name.lowercase() !in alreadyMember
        }
        // System roles are offered only in document-model projects, after a separator when plan
        // roles come before them.
        if (usesDocumentModel(project) && systemRoles.isNotEmpty()) {
            if (addMemberButton.items.isNotEmpty()) addMemberButton.items.add(SeparatorMenuItem())
            for (name in systemRoles) {
                val item = createMenuItem(name, Icons.role().node())
                item.setOnAction { createMemberOf(name, selectedPrincipal?.database) }
                addMemberButton.items.add(item)
            }
        }
        // The free-text entry is always last; a cancelled or blank answer adds no membership.
        if (addMemberButton.items.isNotEmpty()) addMemberButton.items.add(SeparatorMenuItem())
        addMemberButton.items.add(rx.menuItem("otherRole") {
            val name = rx.askText(ownerScene(), rx.text("roleName.text"))
            if (!name.isNullOrBlank()) createMemberOf(name.trim(), null)
        })
    }

    /**
     * Ignored while updating or when no principal is shown.
     */
    private fun createMemberOf(name: String, database: String?) {
        runOnSelectedPrincipal { principal ->
            principal.createMemberOf(name, database)
            refreshMemberOf()
            savePlan()
        }
    }

    /**
     * Rebuilt whenever the grants change, because the privilege columns depend on the object types
     * of the grants in the table. Every column's value is the whole PrincipalGrant, and each cell
     * decides what to draw from it.
     */
    private fun refreshGrantColumns() {
        grantTable.columns.clear()
        val objectColumn = TableColumn<PrincipalGrant, Any>(rx.text("objectColumn.text"))
        objectColumn.setCellValueFactory { ReadOnlyObjectWrapper<Any>(it.value) }
        objectColumn.cellFactory = Callback { ObjectNameCell() }
        objectColumn.minWidth = 220.0
        grantTable.columns.add(objectColumn)
        for (privilege in collectPrivilegeNames()) {
            val column = TableColumn<PrincipalGrant, Any>(privilege)
            column.setCellValueFactory { ReadOnlyObjectWrapper<Any>(it.value) }
            column.cellFactory = Callback { PrivilegeCell(privilege) }
            column.minWidth = 66.0
            column.isSortable = false
            grantTable.columns.add(column)
        }
        // The grant-option column is added only when the dbms reports support for it.
        if (dbms.supportsGrantOption()) {
            val grantOptionColumn = TableColumn<PrincipalGrant, Any>(rx.text("grantOptionColumn.text"))
            grantOptionColumn.setCellValueFactory { ReadOnlyObjectWrapper<Any>(it.value) }
            grantOptionColumn.cellFactory = Callback { GrantOptionCell() }
            grantOptionColumn.minWidth = 80.0
            grantOptionColumn.isSortable = false
            grantTable.columns.add(grantOptionColumn)
        }
    }

    /**
     * Merges the privilege names of every object type in the table, skipping case-insensitive
     * duplicates and keeping the first spelling. Example: table [SELECT, INSERT] and view [select,
     * REFERENCES] give [SELECT, INSERT, REFERENCES]. With no grants it uses the collection or
     * table type, so the header still shows columns.
     */
    private fun collectPrivilegeNames(): List<String> {
        val types = grantTable.items.map { it.objectType }.distinct()
                .ifEmpty { listOf(if (usesDocumentModel(project)) SecurableType.collection else SecurableType.table) }
        val names = mutableListOf<String>()
        for (type in types) {
            for (privilege in dbms.securityPrivileges(type)) {
                if (names.none { it.equals(privilege, true) }) names += privilege
            }
        }
        return names
    }

    private fun refreshObjectMenu() {
        addGrantButton.items.clear()
        // One submenu per secured type, titled with its first letter upper-cased ("table" becomes
        // "Table"), listing project objects followed by a free-text entry.
        for (type in dbms.securedTypes()) {
            val title = type.name.replaceFirstChar { it.uppercase() }
            val sub = Menu(title)
            for (name in listObjectNames(type)) {
                val item = createMenuItem(name, null)
                item.setOnAction { addGrant(type, name) }
                sub.items.add(item)
            }
            sub.items.add(rx.menuItem("otherObject") {
                val name = rx.askText(ownerScene(), rx.text("objectName.text"))
                if (!name.isNullOrBlank()) addGrant(type, name.trim())
            })
            addGrantButton.items.add(sub)
        }
    }

    /**
     * Names are qualified as "schema.object", and functions and procedures get a "()" suffix.
     * Schema and database types list the schema names, and the other type lists nothing, which
     * leaves only the free-text entry in its submenu.
     */
    private fun listObjectNames(type: SecurableType): List<String> {
        val names = mutableListOf<String>()
        for (schema in project.schemas) {
            when (type) {
                SecurableType.schema, SecurableType.database -> names += schema.name
                SecurableType.table, SecurableType.collection -> for (table in schema.tables) names += "${schema.name}.${table.name}"
                SecurableType.view -> for (view in schema.views) names += "${schema.name}.${view.name}"
                SecurableType.function -> for (function in schema.functions) names += "${schema.name}.${function.name}()"
                SecurableType.procedure -> for (procedure in schema.procedures) names += "${schema.name}.${procedure.name}()"
                SecurableType.sequence -> for (sequence in schema.sequences) names += "${schema.name}.${sequence.name}"
                SecurableType.other -> Unit
            }
        }
        return names
    }

    /**
     * A grant with no privileges gets the first privilege the dbms lists for its type; if the dbms
     * lists none, the grant stays empty. The table and its columns are then rebuilt, the grant is
     * selected and the plan is saved.
     */
    private fun addGrant(type: SecurableType, objectName: String) {
        runOnSelectedPrincipal { principal ->
            val grant = principal.getOrCreateGrant(type, objectName)
            if (grant.privileges.isEmpty()) {
                val available = dbms.securityPrivileges(type)
                if (available.isNotEmpty()) grant.privileges = listOf(available.first())
            }
            grantTable.items = FXCollections.observableArrayList(principal.grants)
            refreshGrantColumns()
            grantTable.selectionModel.select(grant)
            savePlan()
        }
    }

    @UiAction(enabledBy = "flagGrantSelected")
    fun removeGrant() {
        // The grant is read before the guard, so nothing happens when no grant row is selected.
        val grant = grantTable.selectionModel.selectedItem ?: return
        runOnSelectedPrincipal { principal ->
            grant.markForDeletion()
            principal.refresh()
            grantTable.items = FXCollections.observableArrayList(principal.grants)
            refreshGrantColumns()
            savePlan()
        }
    }

    /**
     * Works on lowercased names, then rebuilds the list from the dbms's allowed privileges, so
     * order and spelling follow the dbms and unknown names are dropped. Example: allowed [SELECT,
     * INSERT, UPDATE], current [update]; checking SELECT yields [SELECT, UPDATE].
     */
    private fun setGrantPrivilege(grant: PrincipalGrant, privilege: String, granted: Boolean) {
        val allowed = dbms.securityPrivileges(grant.objectType)
        val current = grant.privileges.map { it.lowercase() }.toMutableSet()
        if (granted) current += privilege.lowercase() else current -= privilege.lowercase()
        grant.privileges = allowed.filter { it.lowercase() in current }
        savePlan()
    }

    /**
     * Without a plan the preview shows a message instead of a script.
     */
    private fun updatePreview() {
        val plan = selectedPlan
        if (plan == null) {
            preview.showScript(null)
            preview.showMessage(rx.text("noPlan.text"))
            return
        }
        try {
            // The plan is paired with a newly built empty plan of the same name rather than a
            // connected database, so the preview needs no connection; any failure is logged and
            // its message is shown in place of the script.
            val emptyPlan = PermissionPlan(project, plan.name)
            val script = SyncPair(plan, emptyPlan).generateCommitScript(project.dbId, null, SyncSide.left)
            preview.showScript(script.toString())
        } catch (ex: Throwable) {
            logger.error(ex) { "Cannot generate the permission plan preview script" }
            preview.showScript(ex.message)
        }
    }

    @UiAction(enabledBy = "flagHasPlan")
    fun synchronizePlan() {
        val plan = selectedPlan ?: return
        val connector = workspace.chooseConnector(this) ?: return
        val resources = workspace.uiResources()
        resources.runTask(SynchronizePrincipalsTask(workspace, dialogPane.scene.window, plan, connector))
    }

    private fun createActionButton(title: String, action: () -> Unit): Button {
        val button = Button()
        button.styleClass.add("row-action")
        rx.configureButton(title, button, false)
        button.setOnAction { action() }
        return button
    }

    private fun createMenuItem(text: String, graphic: Node?): MenuItem {
        val item = MenuItem(text, graphic)
        // Object and role names are shown as they are; mnemonic parsing would treat an underscore
        // in a name as a shortcut marker.
        item.isMnemonicParsing = false
        return item
    }

    private inner class PlanListCell : ListCell<PermissionPlan>() {
        override fun updateItem(item: PermissionPlan?, empty: Boolean) {
            super.updateItem(item, empty)
            // Empty cells must clear their text, because cells are reused for other rows.
            text = if (empty || item == null) null else item.name
        }
    }

    private inner class PrincipalListCell : ListCell<DbPrincipal>() {
        override fun updateItem(item: DbPrincipal?, empty: Boolean) {
            super.updateItem(item, empty)
            if (empty || item == null) {
                text = null
                graphic = null
                return
            }
            text = item.name
            // Roles and users get different icons; any kind other than ROLE gets the user icon.
            graphic = if (item.kind == PrincipalKind.ROLE) Icons.role().node() else Icons.user().node()
        }
    }

    /**
     * A table cell that displays the object name of a [PrincipalGrant].
     */
    private inner class ObjectNameCell : TableCell<PrincipalGrant, Any>() {
        override fun updateItem(item: Any?, empty: Boolean) {
            super.updateItem(item, empty)
            // The column value is the whole grant, so the text comes from its name.
            text = if (empty || item !is PrincipalGrant) null else item.name
        }
    }

    /**
     * The cell for a privilege column -- a check box, for the privileges the
     * object type has, and an empty cell -- for the rest.
     */
    private inner class PrivilegeCell(private val privilege: String) : TableCell<PrincipalGrant, Any>() {
        /**
         * The graphic and text are cleared first so that a reused cell shows nothing for empty
         * rows. The privilege is matched case-insensitively against the dbms list for the grant's
         * object type.
         */
        override fun updateItem(item: Any?, empty: Boolean) {
            super.updateItem(item, empty)
            graphic = null
            text = null
            if (empty || item !is PrincipalGrant) return
            val allowed = dbms.securityPrivileges(item.objectType)
            if (allowed.none { it.equals(privilege, true) }) return
            val checkBox = CheckBox()
            checkBox.styleClass.add("row-action")
            checkBox.isSelected = item.privileges.any { it.equals(privilege, true) }
            // Each change rewrites the grant's privilege list and saves the plan.
            checkBox.setOnAction { setGrantPrivilege(item, privilege, checkBox.isSelected) }
            graphic = checkBox
        }
    }

    /**
     * The cell for the "GRANT OPTION" column.
     */
    private inner class GrantOptionCell : TableCell<PrincipalGrant, Any>() {
        /**
         * The check box writes straight to the grant and saves.
         */
        override fun updateItem(item: Any?, empty: Boolean) {
            super.updateItem(item, empty)
            graphic = null
            if (empty || item !is PrincipalGrant) return
            val checkBox = CheckBox()
            checkBox.styleClass.add("row-action")
            checkBox.isSelected = item.isGrantOption
            checkBox.setOnAction {
                item.isGrantOption = checkBox.isSelected
                savePlan()
            }
            graphic = checkBox
        }
    }

    /**
     * A combo box cell showing a principal kind.
     */
    private inner class PrincipalKindCell : ListCell<PrincipalKind>() {
        /**
         * Shows the enum's toString, and nothing for empty cells.
         */
        override fun updateItem(item: PrincipalKind?, empty: Boolean) {
            super.updateItem(item, empty)
            text = if (empty || item == null) null else item.toString()
        }
    }

}
