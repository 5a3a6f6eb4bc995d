/*
 * Builds the welcome and purchase tab for trial, community and evaluable license states: a fixed
 * header whose title may carry a days-left badge, above a scrolling body with intro text, three
 * plan cards and a row of proof figures. The license state chooses the text variant, the title,
 * and whether the community card offers a trial button. Property initializers run in order before
 * the init block, so strings and daysLeft already exist when the layout is built. The button
 * action names "startTrial" and "purchase" match the two @FxAction methods.
 */
package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.TrialState
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.apache.logging.log4j.LogManager

/**
 * Acts as both the dockable panel and its own content, since getContent returns this same
 * instance.
 */
class LicenseWelcomePane(private val license: BaseLicenseState) : StackPane(), DockablePanel {
    private val strings = DialogHelper(
        LicenseWelcomePane::class,
        this
    ).apply {
        // The variant chooses which set of texts the helper resolves; an unexpected state logs a
        // warning and falls back to the community texts, so the pane still builds.
        variant(
            when (license) {
                is TrialState -> "trial"
                is CommunityState -> "community"
                is CommunityEvaluableState -> "evaluable"
                else -> {
                    // this should not happen and it indicates a bug
                    log.warn { describeUnexpectedState(this@LicenseWelcomePane) }
                    "community"
                }
            }
        )
    }
    /**
     * Computed once at construction, so the badge does not count down while the tab stays open.
     */
    private val daysLeft = remainingTrialDays()
    private val tabTitle = strings.text("tabTitle.text")
    /**
     * Fixed docking answers: dock id "Center", top side, isClosable true through ready,
     * isFloatable false through closable.
     */
    private val tabAlignment = "Center"
    private val tabPosition = DockSide.TOP
    private val self = this
    private val ready = true
    private var closable = false

    override fun getHeader(): Node = AppUi.headerIcon().create()

    override fun getTitle(): String = tabTitle

    fun getDockId() = tabAlignment

    override fun getSide() = tabPosition

    override fun isClosable() = ready

    override fun isFloatable() = closable

    override fun getContent(): LicenseWelcomePane = self

    init {
        styleClass.addAll("welcome", "purchase")
        // Body uses 24px spacing and 40px padding; its 1460px cap plus the TOP_CENTER wrapper
        // keeps it centred on wide windows.
        val body = LayoutUtils.padding(LayoutUtils.spacing(
            VBox(), 24.0),
            40.0
        )
        LayoutUtils.align(body, Pos.TOP_LEFT)
        LayoutUtils.children(body, buildHeaderText(), buildPlanCards(), buildProofRow())
        body.maxWidth = 1460.0
        val content = VBox(body)
        content.alignment = Pos.TOP_CENTER
        val scrollPane = ScrollPane(content)
        // Fitting to width with no horizontal bar makes wrapped labels reflow instead of scrolling
        // sideways; the Vgrow lets the scroll pane fill everything below the header.
        scrollPane.isFitToWidth = true
        scrollPane.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        scrollPane.styleClass.add("wallpaper")
        VBox.setVgrow(scrollPane, Priority.ALWAYS)
        // The header sits outside the scroll pane, so it stays visible while the body scrolls.
        children.add(
            VBox(
                buildHeader(),
                scrollPane
            )
        )
    }

    private fun buildHeader(): Node {
        val root = LayoutUtils.sidePadding(LayoutUtils.spacing(
            HBox(),
            15.0
        ),
            25.0, 15.0, 25.0, 15.0
        )
        LayoutUtils.styled(root, "header")
        LayoutUtils.align(root, Pos.CENTER)
        // The grow box between title and logo pushes the logo to the right edge.
        LayoutUtils.children(
            root,
            buildTitle(),
            HorizontalGrowBox(),
            strings.label("dbschemaLogo")
        )
        return root
    }

    private fun buildTitle(): Node {
        // Community and evaluable states share the free-edition title; only trial gets its own.
        val normalTitle = when (license) {
            is TrialState -> strings.text("trialTitle.text")
            is CommunityState, is CommunityEvaluableState ->
                strings.text("freeEditionTitle.text")
            else -> {
                // this should not happen and it indicates a bug
                log.warn { describeUnexpectedState(this) }
                strings.text("freeEditionTitle.text")
            }
        }

        if (license is TrialState) {
            // With 12 days left the title is one label; with 3 days left it splits into a plain
            // part and a separate badge label so the badge alone can be coloured.
            return if (daysLeft > 5) {
                strings.label("titleWithDaysLeft", normalTitle, daysLeftBadgeText())
            } else {
                val titlePart1 = strings.label("titleBeforeBadge", normalTitle)
                val titlePart2 = strings.label("titleBadge", daysLeftBadgeText())
                titlePart2.style = "-fx-text-fill: #d9534f;"
                val newTitle = HBox()
                LayoutUtils.spacing(newTitle, 8.0)
                LayoutUtils.align(newTitle, Pos.CENTER_LEFT)
                LayoutUtils.children(newTitle, titlePart1, titlePart2)
                newTitle
            }
        } else {
            return strings.label("title", normalTitle)
        }
    }

    /**
     * Example: 0 gives the "today" text, 1 the "tomorrow" text, 7 the days text filled with "7".
     */
    private fun daysLeftBadgeText(): String = when (daysLeft) {
        0L -> strings.text("badgeToday.text")
        1L -> strings.text("badgeTomorrow.text")
        else -> strings.text("badgeDays.text", daysLeft.toString())
    }

    private fun buildHeaderText(): VBox {
        val title = strings.label("header.title")
        DialogUtil.styled(title, "font-3xl", "font-bold")

        val description = strings.label("header.description")
        DialogUtil.styled(description, "font-large", "text-muted", "line-height-large")
        description.isWrapText = true
        // Capping the description at 640px makes it wrap into a readable column.
        description.maxWidth = 640.0

        val container = LayoutUtils.spacing(VBox(), 10.0)
        LayoutUtils.children(container, title, description)
        return container
    }

    private fun buildPlanCards(): GridPane {
        val cards = GridPane()
        GridLayouts.gap(cards, 20.0)
        // The three percentages add up to 100, giving the cards equal-width columns.
        GridLayouts.columns(
            cards,
            "33.33%, 33.33%, 33.34%"
        )

        // Each feature is a (shown as included, text key) pair; the community card lists two
        // included and five excluded, and gets a trial button only in the evaluable state.
        val communityPlan = PlanCard(
            "community", highlighted = false,
            action = if (license is CommunityEvaluableState) "startTrial" else null,
            features = listOf(
                true to "community.feature1", true to "community.feature2", false to "community.feature3",
                false to "community.feature4", false to "community.feature5",
                false to "community.feature6", false to "community.feature7",
            ),
        )
        val proPlan = PlanCard(
            "pro", highlighted = true, action = "purchase",
            features = listOf(
                true to "pro.feature1", true to "pro.feature2", true to "pro.feature3",
                true to "pro.feature4", true to "pro.feature5",
                true to "pro.feature6",
            ),
        )
        val architectPlan = PlanCard(
            "architect", highlighted = false, action = "purchase",
            features = listOf(
                true to "architect.feature1", true to "architect.feature2",
                true to "architect.feature3", true to "architect.feature4",
            ),
        )
        // Cards fill the grid cells in order: community, pro, architect.
        GridLayouts.cells(cards, buildPlanCard(communityPlan), buildPlanCard(proPlan), buildPlanCard(architectPlan))
        return cards
    }

    private fun buildPlanCard(plan: PlanCard): VBox {
        // Each card is built from the plan id as a key prefix: intro, name, anchor, then one row
        // per feature and an optional button.
        val card = LayoutUtils.padding(LayoutUtils.spacing(
            VBox(), 10.0),
            28.0
        )
        LayoutUtils.styled(card, "pane")
        card.maxWidth = Double.MAX_VALUE

        run {
            val d = strings.label("${plan.id}.intro")
            val style = DialogUtil.styled(d, "font-large", "text-muted")
            card.children.add(style)
        }

        run {
            val row = LayoutUtils.spacing(HBox(), 8.0)
            LayoutUtils.align(row, Pos.BOTTOM_LEFT)
            val string = strings.label("${plan.id}.name")
            DialogUtil.styled(string, "h1", "font-5xl")
            LayoutUtils.children(row, string)
            card.children.add(row)
        }

        run {
            val alertDescription = strings.label("${plan.id}.anchor")
            DialogUtil.styled(alertDescription, "font-sm", "text-blue")
            alertDescription.isWrapText = true
            // The minimum height keeps the anchor line's space even when its text is short.
            alertDescription.minHeight = 20.0
            card.children.add(alertDescription)
        }

        run {
            val separator = LayoutUtils.spacing(VBox(), 7.0)
            LayoutUtils.sidePadding(separator, 14.0, 0.0, 14.0, 0.0)
            // Each pair's key gets ".text" appended before lookup, e.g. "pro.feature1" reads
            // "pro.feature1.text".
            plan.features.forEach { (has, id) ->
                val row = buildFeatureRow(has, strings.text("$id.text"))
                separator.children.add(row)
            }
            card.children.add(separator)
        }

        // Takes up leftover height so the action button sits at the bottom of the card.
        card.children.add(VerticalGrowBox())

        // Plans with a null action get no button; only the highlighted plan's button gets the
        // "main" style.
        plan.action?.let { action ->
            val actionButton = strings.button(action)
            actionButton.maxWidth = Double.MAX_VALUE
            if (plan.highlighted) {
                actionButton.styleClass.add("main")
            }
            card.children.add(actionButton)
        }
        return card
    }

    private fun buildFeatureRow(has: Boolean, text: String): HBox {
        // Included features get a check icon and excluded ones a cross, both sized by the same
        // shared value.
        val icon = if (has) {
            Components.checkIcon()
                .create(ConstraintLabels.checkColor(), ConstraintLabels.iconSize())
        } else {
            Components.crossIcon()
                .create(ConstraintLabels.crossColor(), ConstraintLabels.iconSize())
        }
        val label = Label(text)
        label.isWrapText = true
        label.maxWidth = Double.MAX_VALUE
        // Excluded features are also greyed so they read as unavailable.
        if (!has) {
            DialogUtil.styled(label, "text-gray")
        }
        // Letting the label grow fills the row width so long feature texts wrap beside the icon.
        HBox.setHgrow(label, Priority.ALWAYS)
        val parent = LayoutUtils.spacing(HBox(),
            10.0
        )
        LayoutUtils.align(parent, Pos.TOP_LEFT)
        LayoutUtils.children(parent, icon, label)
        return parent
    }

    private fun buildProofRow(): HBox {
        val items = listOf(
            "databases",
            "users",
            "guarantee",
            "iso",
        )
        val row = LayoutUtils.spacing(HBox(), 16.0)
        // One pane per id, in list order, each growing horizontally so the four share the row
        // width.
        LayoutUtils.childList(row, items.map(::buildProofItem))
        return row
    }

    private fun buildProofItem(id: String): VBox {
        val item = LayoutUtils.sidePadding(LayoutUtils.spacing(VBox(), 4.0),
            22.0, 24.0, 22.0, 24.0
        )
        LayoutUtils.styled(item, "pane")
        item.maxWidth = Double.MAX_VALUE
        HBox.setHgrow(item, Priority.ALWAYS)

        // Each proof item reads two keys from its id, e.g. "proof.users.number" and
        // "proof.users.label".
        val entry1 = strings.label("proof.${id}.number")
        DialogUtil.styled(entry1, "font-4xl", "font-bold", "text-blue")

        val entry2 = strings.label("proof.${id}.label")
        DialogUtil.styled(entry2, "font-sm", "text-muted")
        entry2.isWrapText = true

        item.children.addAll(entry1, entry2)
        return item
    }

    @FxAction
    fun startTrial() {
        // Activates the trial first, then confirms it, then lets the hosting workspace react; the
        // safe cast skips that last step when the scene is not a ConnectorWorkspace.
        LicenseBanner.activateTrial()
        strings.showMessage(scene, "licensingProTrialActivated")
        (scene as? ConnectorWorkspace)?.onLicenseActivated()
    }

    @FxAction
    fun purchase() {
        // Opens the purchase URL through the scene's browser helper.
        Browsers.open(scene, PurchaseUrls.getPurchaseUrl())
    }

    /**
     * Only a trial has an expiry; other states give 0, which is never shown because only trial
     * titles use the badge.
     */
    private fun remainingTrialDays() = when (val s = license) {
        is TrialState -> {
            // Today's date is compared with the trial's expiration, and an already expired trial
            // is clamped to 0 instead of going negative.
            val now = DayCalc.toDate(AppClock.current().now())
            DayCalc.daysBetween(now, s.expirationTime())
                .coerceAtLeast(0L)
        }
        else -> 0L
    }

    private companion object {
        /**
         * Builds the warning text from the state's runtime class and value.
         */
        private fun describeUnexpectedState(self: LicenseWelcomePane): String =
            "got state=[${self.license.javaClass}]; displaying ${self.license} instead; this points to a bug in the code"

        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(this::class.java)))
    }
}
