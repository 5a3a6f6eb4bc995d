package unnamed

import javafx.concurrent.Task
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Window

import org.apache.logging.log4j.LogManager

class LicensePage(private val context: ConnectorWorkspace, private val licenseState: RenewalStatus) : StackPane(), DockablePanel {
    private companion object {
        private val logger = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))
    }

    /**
     * The license object retrieved from the application context
     */
    private val license = AppContext.currentLicense()
    /**
     * The days remaining until the subscription expires
     */
    private val daysLeft = computeDaysRemaining()
    /**
     * The resources for the renew page, scoped to the license state
     */
    private val resources = DialogHelper(LicensePage::class, this).apply {
        // Scopes every later resource lookup to the state name in lower case, so
        // EXPIRED_ENTITLED_TO_THIS_BUILD reads keys from "expired_entitled_to_this_build".
        useGroup(licenseState.name.lowercase())
    }
    /**
     * The page title
     */
    private val title: String = resources.text("tabTitle.text")

    override fun getTitle(): String = title

    override fun getHeader(): Node = AppUi.tabIcon().toNode()
    /**
     * The position within the dock
     */
    fun getDockId(): String = "Center"
    /**
     * The side of the dock
     */
    override fun getSide(): DockSide = DockSide.TOP
    /**
     * The node which renders the content of the page
     */
    override fun getContent(): LicensePage = this
    /**
     * If the page can be closed
     */
    override fun isClosable(): Boolean = true
    /**
     * If the page can be floated
     */
    override fun isFloatable(): Boolean = false

    init {
        /*
         * Register the flag that allows refreshing the license
         */
        resources.registerFlag("flagAllowRefreshLicense") {
            // The lambda rereads the current license from the store each time the flag is
            // evaluated, not once at page creation.
            RenewalOutcomeResolver.hasLicenseSource(AppContext.licenseClient.licenseType)
        }
        styleClass.addAll("welcome", "purchase")
        /*
         * Create page body with intro, cards and proof row
         */
        val wrapper = VBox().spacing(24.0).padding(40.0).aligned(Pos.TOP_LEFT).withChildren(
            this.createIntro(),
            this.createCardGrid(),
            this.createProofRow()
        )
        // Caps the body at 1100 pixels; the TOP_CENTER parent keeps it centered on wider windows.
        wrapper.maxWidth = 1100.0
        val centered = VBox(wrapper).apply {
            alignment = Pos.TOP_CENTER
        }
        /*
         * Create the scroll pane wrapper
         */
        val scroller = ScrollPane(centered).apply {
            // Content follows the viewport width, so wrapped labels wrap instead of widening the
            // page; only vertical scrolling remains.
            isFitToWidth = true
            /*
             * Disable horizontal scrolling, but leave vertical enabled
             */
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            styleClass.add("wallpaper")
        }
        /*
         * Allow the scroll pane to grow in the layout viewport
         */
        VBox.setVgrow(scroller, Priority.ALWAYS)
        /*
         * Add the header and scroller to the container
         */
        children.add(VBox(this.createHeader(), scroller))
        // Runs last, after every label, button and flag of the page has been requested from
        // resources.
        resources.complete()
    }

    /**
     * A function that creates the page header
     */
    private fun createHeader(): Node = HBox().hSpacing(15.0).paddedSides(25.0, 15.0, 25.0, 15.0).classed("header")
        .rowAligned(Pos.CENTER).withRowChildren(
            /*
             * Left: the title of the page
             */
            this.createHeaderTitle(),
            /*
             * A designated grow box
             */
            HorizontalGrowBox(),
            /*
             * The logo
             */
            resources.label("dbschemaLogo")
        )

    /**
     * A function that creates the title in the header
     */
    private fun createHeaderTitle(): Node {
        /*
         * Load the title resource
         */
        var title = resources.text("headerTitle.text")
        // Only LICENSED shows the day badge; the expired and unlicensed states show the plain
        // title.
        if (licenseState == RenewalStatus.LICENSED) {
            /*
             * If the license is active, add a badge
             */
            title += " - ${this.getBadgeText()}"
        }
        val label = Label()
        label.text = title
        label.withClasses("h1", "font-4xl")
        return label
    }

    /**
     * A function that calculate the days remaining for the badge text
     */
    private fun getBadgeText(): String {
        // 0 and 1 get their own texts; any other value, including negatives, becomes the argument
        // of badgeDays.text, as in 12 giving "12".
        return when (daysLeft) {
            0L -> {
                resources.text("badgeToday.text")
            }
            1L -> {
                resources.text("badgeTomorrow.text")
            }
            else -> {
                resources.text("badgeDays.text", daysLeft.toString())
            }
        }
    }

    /**
     * A function that creates the intro of the page
     */
    private fun createIntro(): VBox {
        val heading = resources.label("header.title").withClasses("font-3xl", "font-bold")
        val description = resources.label("header.description").withClasses("font-large", "text-muted", "line-height-large")
        description.isWrapText = true
        description.maxWidth = 640.0
        return VBox().spacing(10.0).withChildren(heading, description)
    }

    /**
     * A function that creates the cards container with two equal columns
     */
    private fun createCardGrid(): GridPane = GridLayouts.cells(GridPane().withGaps(20.0, 20.0).columnConstraints("50%, 50%"),
        this.createCurrentCard(),
        this.createRenewCard()
    )

    /**
     * A function that creates the card related to the current license
     */
    private fun createCurrentCard(): VBox {
        val card = this.createCard()
        /*
         * Intro paragraph
         */
        card.children.add(resources.label("current.intro").withClasses("font-large", "text-muted"))
        /*
         * Badge
         */
        card.children.add(
            HBox().hSpacing(8.0).rowAligned(Pos.BOTTOM_LEFT).withRowChild(
                Label(this.getLicenseLabel()).withClasses("h1", "font-5xl")
            )
        )
        /*
         * Hyperlink
         */
        card.children.add(this.createLink(resources.text("current.anchor.text", this.license?.licenseKeyId ?: "")))
        /*
         * Features
         */
        val features = VBox().spacing(7.0).paddedSides(14.0, 0.0, 14.0, 0.0)
        // Each pair is the enabled flag then the key; the key gets ".text" appended, so
        // "current.feature1" reads "current.feature1.text".
        for ((isChecked, key) in this.getLicenseFeatures()) {
            features.children.add(this.createFeatureRow(isChecked, resources.text("$key.text")))
        }
        card.children.add(features)
        card.children.add(VerticalGrowBox())
        /*
         * The button that refreshes the license
         */
        card.children.add(resources.button("refreshLicense").apply {
            maxWidth = Double.MAX_VALUE
        })
        return card
    }

    /**
     * A function that creates the card that represent the renew
     */
    private fun createRenewCard(): VBox {
        val card = this.createCard()
        /*
         * Intro paragraph
         */
        card.children.add(resources.label("renewCard.intro").withClasses("font-large", "text-muted"))
        /*
         * Name
         */
        card.children.add(
            HBox().hSpacing(8.0).rowAligned(Pos.BOTTOM_LEFT).withRowChild(
                resources.label("renewCard.name").withClasses("h1", "font-5xl")
            )
        )
        /*
         * Hyperlink
         */
        card.children.add(this.createLink(resources.text("renewCard.anchor.text")))
        /*
         * Features
         */
        val features = VBox().spacing(7.0).paddedSides(14.0, 0.0, 14.0, 0.0)
        for (key in this.getRenewFeatures()) {
            features.children.add(this.createFeatureRow(true, resources.text("$key.text")))
        }
        card.children.add(features)
        card.children.add(VerticalGrowBox())
        /*
         * The button that starts the renewal
         */
        val button = resources.button("renew")
        button.maxWidth = Double.MAX_VALUE
        button.styleClass.add("main")
        card.children.add(button)
        return card
    }

    /**
     * A function that creates an empty card with background and padding
     */
    private fun createCard(): VBox {
        val card = VBox().spacing(10.0).padding(28.0).classed("pane")
        card.maxWidth = Double.MAX_VALUE
        return card
    }

    /**
     * A function that create anchor label
     * @param text The text of the label
     */
    private fun createLink(text: String): Label {
        val label = Label(text).withClasses("font-sm", "text-blue")
        label.isWrapText = true
        label.minHeight = 20.0
        return label
    }

    /**
     *
     * A function that returns the label for the current
     * license dialog
     *
     */
    private fun getLicenseLabel(): String {
        /*
         * If no license is active, return a
         * generic place holder
         */
        val type = this.license?.edition ?: return "License"
        // An edition named FOO_BAR shows as "Foo_bar": lower case, then the first character upper
        // case.
        return type.name.lowercase().replaceFirstChar { it.uppercaseChar() }
    }

    /**
     *
     * A function that creates a pair of label keys based on the state
     * of the license. The boolean which precede the key is a whether
     * the feature is enabled or disabled
     *
     */
    private fun getLicenseFeatures(): List<Pair<Boolean, String>> {
        // Used as an expression, so a new RenewalStatus value will not compile until it gets a
        // list here; getRenewFeatures instead falls back to else.
        return when (licenseState) {
            RenewalStatus.LICENSED, RenewalStatus.EXPIRED_ENTITLED_TO_THIS_BUILD -> {
                listOf(
                    true to "current.feature1",
                    true to "current.feature2",
                    false to "current.feature3",
                    false to "current.feature4"
                )
            }
            RenewalStatus.UNLICENSED -> {
                listOf(
                    false to "current.feature1",
                    true to "current.feature2",
                    true to "current.feature3"
                )
            }
        }
    }

    /**
     *
     * A function that creates a set of label keys based on the state
     * of the license.
     *
     */
    private fun getRenewFeatures(): List<String> {
        return when (licenseState) {
            // Unlicensed pages list the unlock feature first, ahead of the four shared renewal
            // features.
            RenewalStatus.UNLICENSED -> listOf(
                "renewCard.featureUnlock",
                "renewCard.feature1",
                "renewCard.feature2",
                "renewCard.feature3",
                "renewCard.feature4"
            )
            else -> listOf(
                "renewCard.feature1",
                "renewCard.feature2",
                "renewCard.feature3",
                "renewCard.feature4"
            )
        }
    }

    /**
     * A function that creates feature row
     * @param isChecked If the feature has been checked
     * @param title The title to use
     */
    private fun createFeatureRow(isChecked: Boolean, title: String): HBox {
        val badge = if (isChecked) {
            NodeFactory.enabledIcon().toNode(ConstraintLabels.enabledStyle(), ConstraintLabels.iconStyle())
        } else {
            NodeFactory.disabledIcon().toNode(ConstraintLabels.disabledStyle(), ConstraintLabels.iconStyle())
        }
        val label = Label(title)
        label.isWrapText = true
        label.maxWidth = Double.MAX_VALUE
        if (!isChecked) {
            label.withClasses("text-gray")
        }
        // The label takes the row width left after the icon, which its wrapping depends on.
        HBox.setHgrow(label, Priority.ALWAYS)
        return HBox().hSpacing(10.0).rowAligned(Pos.TOP_LEFT).withRowChildren(badge, label)
    }

    /**
     * A function that creates the row at the bottom
     */
    private fun createProofRow(): HBox {
        // Each name builds two keys, as "iso" giving "proof.iso.number" and "proof.iso.label".
        val proofs = listOf("databases", "upgrades", "users", "iso")
        return HBox().hSpacing(16.0).withRowItems(proofs.map { this.createProofCard(it) })
    }

    /**
     * A function that creates the card for proof
     */
    private fun createProofCard(proof: String): VBox {
        val card = VBox().spacing(4.0).paddedSides(22.0, 24.0, 22.0, 24.0).classed("pane")
        card.maxWidth = Double.MAX_VALUE
        // Every proof card grows equally, so the four cards share the row width.
        HBox.setHgrow(card, Priority.ALWAYS)
        /*
         * Metric
         */
        val metric = resources.label("proof.$proof.number").withClasses("font-4xl", "font-bold", "text-blue")
        /*
         * Label
         */
        val caption = resources.label("proof.$proof.label").withClasses("font-sm", "text-muted")
        caption.isWrapText = true
        card.children.addAll(metric, caption)
        return card
    }

    /**
     * A function that computes the days remaining until
     * the subscription expiration date
     */
    private fun computeDaysRemaining(): Long {
        // Reads the license property, so daysLeft must stay declared after license; declared
        // earlier, license would still be null here and this would return -1. -1 means no count,
        // both without a license and when unlicensed.
        val license = license ?: return -1L
        /*
         * If the license is unlicensed, the days remaining are
         * not available
         */
        if (licenseState == RenewalStatus.UNLICENSED) return -1L
        /*
         * Take the current date, and the license expiration date
         * and calculate days remaining
         */
        return DayCalc.daysBetween(DayCalc.normalize(AppServices.clock().now()),
            AppServices.licenseDates().getExpiryDateTime(license)
        )
    }


    @FxAction
    fun renew() {
        // Opens the redirect with an empty key when no license is current.
        Browsers.openUrl(scene, RenewalUrls.getRedirectUrl(this.license?.licenseKeyId ?: ""))
    }

    /**
     * The flag name must match the one registered in init.
     */
    @FxAction(flagRefs = ["flagAllowRefreshLicense"])
    fun refreshLicense(): Task<LicenseResult> {
        return object : Task<LicenseResult>() {
            /**
             * A function that attempts to retrieve the license
             */
            override fun call(): LicenseResult {
                // Runs on the task's worker thread, while succeeded and failed run on the JavaFX
                // Application Thread, where opening the dialog is allowed.
                return AppServices.licenseService().refresh(true)
            }

            override fun succeeded() {
                val result: LicenseResult = value
                // A RefreshFailure returned by refresh still lands in succeeded, so it is logged
                // here and the dialog is shown for it too.
                if (result is RefreshFailure) {
                    logger.error(result.cause) { "failed to refresh license" }
                }
                showLicenseDialog(result)
            }

            override fun failed() {
                val thrown: Throwable = exception
                // Task.exception may be an Error or another non-Exception Throwable; it is wrapped
                // so RefreshFailure always receives an Exception.
                val cause = thrown as? Exception ?: RuntimeException("failed to refresh license", thrown)
                logger.error(cause) { "the license refresh task failed" }
                showLicenseDialog(RefreshFailure(cause))
            }
        }
    }

    private fun showLicenseDialog(result: LicenseResult) {
        // Combines the refresh result with the state this page was created with, not a state
        // reread after the refresh.
        val status = RenewalOutcomeResolver.resolveRenewalOutcome(
            result, licenseState
        )
        // The page must still be in a scene when the task finishes, since the dialog is opened on
        // its window.
        val window: Window = scene.window
        RenewalDialog(window, context, status).showDialog()
    }
}
