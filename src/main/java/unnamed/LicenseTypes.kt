package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState

/** Which renewal page a licence state gets. */
enum class RenewalStatus { LICENSED, EXPIRED_ENTITLED_TO_THIS_BUILD, UNLICENSED }

/** How a licence refresh asked for from the renewal page went; the lower-case name picks the texts. */
enum class RenewalOutcome { REFRESH_SUCCEEDED, REFRESH_FAILED, NO_RENEWAL_WHILE_UNLICENSED, NO_RENEWAL_WHILE_LICENSED }

/** The result of one licence refresh. */
sealed interface LicenseResult

data object RefreshSucceeded : LicenseResult

data object RefreshSkipped : LicenseResult

/** A renewal notice: the welcome pane ([RenewalDue]) or a milestone on the renewal page ([Renewal]). */
sealed interface RenewalRecord

data object RenewalDue : RenewalRecord

/** The last renewal milestone reported per licence key. */
interface MilestoneStore {
    fun findMilestone(keyId: String): EntitlementStatus?
    fun saveMilestone(keyId: String, m: EntitlementStatus)
}

/** Where the licence state's JSON is kept. */
interface LicenseStorage {
    fun read(): String?
    fun write(value: String)
}

/** A key left to be attached at the next start (by the installer). */
interface PendingKeyStore {
    fun read(): String?
    fun clear()
}

/** The registration type in force. */
interface LicenseTypeProvider {
    fun currentType(): LicenseType
}

/** Told of every licence state change. */
interface LicenseListener {
    fun onLicenseStateChanged(aOldLicenseState: BaseLicenseState, aNewLicenseState: BaseLicenseState)
}

typealias StateChangeListener = LicenseListener
