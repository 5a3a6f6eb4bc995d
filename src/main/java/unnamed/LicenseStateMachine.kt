package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.TrialState
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.apache.logging.log4j.LogManager

/**
 * Creates and restores license sessions, persisting the license state as JSON
 * through a LicenseStorage, either to a file or to preferences.
 */
class LicenseStateMachine(
    private val storage: LicenseStorage,
    private val pendingKeyStore: PendingKeyStore,
    private val clock: Clock,
    private val keyRegistry: LicenseRepository,
) {

    fun activate(state: BaseLicenseState): LicenseSession {
        logger.info(::logCreation)
        val session = LicenseSession(this, clock, keyRegistry, state)
        persistState(session)
        return session
    }

    fun loadState(): LicenseSession {
        // A pending key takes precedence over any stored state.
        return loadTrialState() ?: loadStoredState()
    }

    // A pending key, if any, is consumed and attached to a freshly activated trial.
    private fun loadTrialState(): LicenseSession? {
        val key = pendingKeyStore.read() ?: return null
        // The entry is cleared before activation, so the key is used at most once.
        pendingKeyStore.clear()
        // activate persists the trial before the key is attached.
        val session = activate(TrialState(DayCalc.toLocalDateTime(clock.now())))
        session.attachKey(key)
        return session
    }

    // When nothing is stored, a fresh trial is begun. An unreadable representation
    // falls back to the community tier.
    private fun loadStoredState(): LicenseSession {
        // Keeps the raw text for the failure log. The marker remains if the storage read itself
        // throws.
        var current = "<<uninitialized>>"
        return try {
            val s = storage.read() ?: return activate(TrialState(DayCalc.toLocalDateTime(clock.now())))
            current = s
            val state = json.decodeFromString<BaseLicenseState>(current)
            // Re-register the license key carried by the loaded state, if any.
            findLicenseKey(state)?.let { key -> keyRegistry.register(key) }
            logger.info { logLoadedState(state) }
            val session = LicenseSession(this, clock, keyRegistry, state)
            // Writing the state straight back stores it in the current format. Keys dropped as
            // unknown on decode are not written back.
            persistState(session)
            session
        } catch (e: Exception) {
            logger.error(e) { logParseFailure(current) }
            activate(CommunityState(DayCalc.toLocalDateTime(clock.now())))
        }
    }

    fun persistState(session: LicenseSession) {
        storage.write(json.encodeToString(session.state))
    }

    companion object {
        private val logger = LogWrapper(LogManager.getLogger(loggerNameOf(LicenseStateMachine.Companion::class.java)))
        private val json = Json { configureJson(this) }

        // Entitlement state is polymorphic, and the current concrete type is written into the
        // stored representation so that the subclass can be reconstructed on load.
        @OptIn(ExperimentalSerializationApi::class)
        private fun configureJson(builder: JsonBuilder) {
            builder.classDiscriminator = "@type"
            // Without this, a field the current classes don't know would fail decoding and reset
            // the state to community.
            builder.ignoreUnknownKeys = true
        }

        private fun logCreation(): String =
            "LicenseStateMachine: creating new state machine"

        private fun logLoadedState(state: BaseLicenseState): String =
            "LicenseStateMachine: loaded with state [$state]"

        private fun logParseFailure(element: String): String =
            "LicenseStateMachine: failed to parse state [$element]"
    }
}
