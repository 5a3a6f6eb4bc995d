package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.ExpiredState
import com.alravia.dbschema.sys.licensing.states.LicensedFloatingState
import com.alravia.dbschema.sys.licensing.states.LicensedState
import com.alravia.dbschema.sys.licensing.states.NoLicenseFloatingState
import com.alravia.dbschema.sys.licensing.states.TrialState
import java.util.concurrent.ConcurrentHashMap

/** The licences of key texts. */
interface LicenseRepository {
    /** Reads and keeps the licence of [key]; throws for a key that fails verification. */
    fun register(key: String) {
        findLicense(key)
    }

    /** The licence of [key]; throws for a key that fails verification. */
    fun findLicense(key: String): License
}

/** The licences read from key texts; every key is read, and so verified, through [loader]. */
class KeyLicenseRepository(private val loader: LicenseLoader) : LicenseRepository {
    private val licenses = ConcurrentHashMap<String, License>()

    override fun findLicense(key: String): License = licenses[key] ?: loader.readLicense(key).also { licenses[key] = it }
}

/**
 * The running licence state. Every change is stored through the state machine and told to the
 * [Licensing] listeners.
 */
class LicenseSession(
    private val machine: LicenseStateMachine,
    private val clock: Clock,
    private val repository: LicenseRepository,
    state: BaseLicenseState,
) {
    @Volatile
    var state: BaseLicenseState = state
        private set

    /**
     * Attaches a licence key: Licensed when it covers this build, else Expired. A key that fails
     * verification is refused: false, and the state stays.
     */
    fun attachKey(key: String): Boolean {
        val license = try {
            repository.findLicense(key)
        } catch (e: Exception) {
            logger.warn(e) { "license key refused" }
            return false
        }
        change(if (AppContext.buildInfo.isLicenseValidForCurrentBuild(license)) LicensedState(key) else ExpiredState(key))
        return true
    }

    /** Starts the Pro trial; only a [CommunityEvaluableState] can. */
    fun activateTrial(): Boolean {
        if (state !is CommunityEvaluableState) return false
        change(TrialState(DayCalc.toLocalDateTime(clock.now())))
        return true
    }

    /** Drops a licence: back to the free edition, from which a trial can be started. Other states hold no licence to drop. */
    fun unregister() {
        if (state is LicensedState || state is ExpiredState || state is LicensedFloatingState || state is NoLicenseFloatingState) {
            change(CommunityEvaluableState)
        }
    }

    /** Applies what time decides: an ended trial becomes Community, a key that no longer covers this build Expired. */
    fun refresh(): BaseLicenseState {
        when (val current = state) {
            is TrialState -> if (!DayCalc.toLocalDateTime(clock.now()).isBefore(current.expirationTime())) {
                change(CommunityState(current.expirationTime()))
            }
            is LicensedState -> if (!AppContext.buildInfo.isLicenseValidForCurrentBuild(repository.findLicense(current.e()))) {
                change(ExpiredState(current.e()))
            }
            else -> Unit
        }
        return state
    }

    @Synchronized
    private fun change(next: BaseLicenseState) {
        val previous = state
        state = next
        machine.persistState(this)
        if (previous != next) Licensing.notifier.notifyTransition(previous, next)
    }

    private companion object {
        private val logger = lazyLogger()
    }
}
