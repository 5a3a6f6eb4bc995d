package unnamed

import com.alravia.dbschema.sys.licensing.states.LicensedState

/** The licence gates other parts ask, and the listeners told of state changes. */
object Licensing {
    val notifier = StateChangeNotifier()

    fun listeners(): MutableCollection<LicenseListener> = notifier.listeners

    fun status(): LicenseStatus = LicenseStatus(AppContext.edition())

    /** The built-in AI assistant comes with Pro. */
    fun hasAiLicense(): Boolean = status().isProActive()
}

/** The edition in force, null for the free edition. */
class LicenseStatus(val edition: LicenseEdition?) {
    fun isProActive(): Boolean = edition != null
}

/** The registration type, kept by name in the setting `licenseType`. */
object LicenseRegistration : LicenseTypeProvider {
    override fun currentType(): LicenseType =
        AppSettings.load("licenseType")?.let { name -> LicenseType.entries.firstOrNull { it.name == name } } ?: LicenseType.NONE

    val licenseType: LicenseType get() = currentType()
}
