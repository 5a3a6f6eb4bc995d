package unnamed

/** The program's shared state: its build, settings and licence. */
object AppContext {
    val buildInfo: BuildInfo by lazy { BuildInfo.load() }

    // licensing
    /** Reads and verifies licence keys. The tree names no public key, so no key verifies. */
    val licenseCodec: LicenseRepository by lazy {
        KeyLicenseRepository(LicenseLoaderFactory.create("", "", "", AppClock.current()))
    }
    val licenseClient: LicenseRegistration get() = LicenseRegistration
    val licenseStateMachine: LicenseStateMachine by lazy {
        LicenseStateMachine(PreferencesLicenseStorage(), LicensePreferences.pendingKeyStore, AppClock.current(), licenseCodec)
    }
    @Volatile
    private var loadedSession: LicenseSession? = null

    /** Loads the stored licence state (the program's start does); errors fall back to the community state. */
    @Synchronized
    fun loadLicenseState(): LicenseSession = licenseStateMachine.loadState().also { loadedSession = it }

    /** The licence session, loaded at first use if the start has not loaded it. */
    val licenseSession: LicenseSession get() = loadedSession ?: synchronized(this) { loadedSession ?: loadLicenseState() }

    fun licenseState(): com.alravia.dbschema.sys.licensing.states.BaseLicenseState = licenseSession.refresh()

    fun currentLicense(): License? = findLicenseKey(licenseState())?.let { licenseCodec.findLicense(it) }
    fun license(): License? = currentLicense()

    /** The edition in force: Pro for a trial, the licence's for a licence, null for the free edition. */
    fun edition(): LicenseEdition? = when (val state = licenseState()) {
        is com.alravia.dbschema.sys.licensing.states.TrialState -> LicenseEdition.PRO
        is com.alravia.dbschema.sys.licensing.states.LicensedState -> licenseCodec.findLicense(state.e()).edition
        is com.alravia.dbschema.sys.licensing.states.LicensedFloatingState -> state.edition()
        else -> null
    }

    /** Architect includes Pro. */
    fun hasEdition(edition: LicenseEdition): Boolean {
        val current = edition() ?: return false
        return current == edition || current == LicenseEdition.ARCHITECT
    }

    fun activateTrial(): Boolean = licenseSession.activateTrial()
    fun licenseFieldsKey(): String? = findLicenseKey(licenseState())
    fun licenseSummary(): String = "${licenseState()}, edition ${edition() ?: "community"}"
    fun isBuildOutdatedFor(license: License): Boolean = !buildInfo.isLicenseValidForCurrentBuild(license)

    /** Usage reports go out unless the user holds a paid licence. */
    fun isReportingAllowed(): Boolean = currentLicense()?.isPaid != true

    /** The Pro-to-Architect upgrade page for a Pro licence key; null otherwise. */
    fun upgradeUrl(): String? {
        val key = findLicenseKey(licenseState()) ?: return null
        val license = licenseCodec.findLicense(key)
        if (license.edition != LicenseEdition.PRO) return null
        return PurchaseUrls.getUpgradeProToArchitectUrl(license.licenseKeyId, LicenseSignature.encodeSignature(key))
    }
}
