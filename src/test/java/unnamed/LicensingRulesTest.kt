/*
 * Checks the licence rules without a server or saved preferences. LicenseStateMachine is built
 * over in-memory storage, an in-memory pending key, a FixedClock and a LicenseRepository, so each
 * test sets the stored text, the pending key and the time itself. Loading picks a state from the
 * stored JSON by its @type discriminator and falls back to a community state. A trial starts only
 * from CommunityEvaluableState and ends after TrialState.TRIAL_DAYS. Keys are parsed and then
 * refused by AppContext.licenseCodec. The date rules use KnownLicenses, which maps key text
 * straight to a licence, and pass it to LicenseExpiryChecker, RenewalEvaluator and
 * LicenseRenewalChecker.
 */
package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.ExpiredState
import com.alravia.dbschema.sys.licensing.states.LicensedState
import com.alravia.dbschema.sys.licensing.states.TrialState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

class LicensingRulesTest {
    private class MemoryStorage(var text: String?) : LicenseStorage {
        override fun read() = text
        override fun write(value: String) { text = value }
    }

    private class MemoryPending(var key: String?) : PendingKeyStore {
        override fun read() = key
        override fun clear() { key = null }
    }

    private class FixedClock(var time: LocalDateTime) : Clock {
        /**
         * Turns the local time into epoch milliseconds through the system zone; setting time later
         * moves the clock for every object that holds this instance.
         */
        override fun now() = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    /** Licences by key text, without reading keys: for the date rules only. */
    private class KnownLicenses(val licenses: Map<String, License>) : LicenseRepository {
        /**
         * An unknown key throws IllegalArgumentException instead of returning null.
         */
        override fun findLicense(key: String) = licenses[key] ?: throw IllegalArgumentException("unknown key")
    }

    private val now = LocalDateTime.of(2026, 12, 16, 10, 0)
    /**
     * JUnit creates a new test instance for each method, so a time set in one test does not reach
     * another.
     */
    private val clock = FixedClock(now)
    /**
     * A getter, so the codec is read from AppContext each time it is used.
     */
    private val verifying get() = AppContext.licenseCodec

    /**
     * A PRO subscription licence, issued a year before now by default; only its end date, the
     * perpetual flag and the issue time vary.
     */
    private fun license(validUntil: LocalDate, perpetual: Boolean = false, issued: LocalDateTime = now.minusYears(1)) =
        RegularLicenseKey("K-1", validUntil, false, perpetual, AgreementType.SUBSCRIPTION, KeySource.WEBSITE, "a@b.example",
            PaymentGateway.CARD, "o", "s", issued, LicenseEdition.PRO, 1)

    /**
     * Returns the storage too, so a test can read what loadState wrote back.
     */
    private fun load(stored: String?, pending: String? = null, repo: LicenseRepository = verifying): Pair<BaseLicenseState, MemoryStorage> {
        val storage = MemoryStorage(stored)
        return LicenseStateMachine(storage, MemoryPending(pending), clock, repo).loadState().state to storage
    }

    /**
     * A full key in KEY=VALUE lines with SIGNATURE last; the tests expect it to count as complete
     * but to fail signature checks.
     */
    private val keyText = """
        ID=K-1
        ISSUED_AT_UTC=2026-01-01 00:00:00.000
        VALID_UNTIL_DATE=2027-01-01
        EDITION=ARCHITECT
        IS_PERPETUAL=false
        SEAT_NUMBER=1
        IS_AUTO_RENEWAL=false
        SOURCE=WEBSITE
        GATEWAY=CARD
        ORDER_ID=1
        SUBSCRIPTION_ID=1
        AGREEMENT_TYPE=SUBSCRIPTION
        CUSTOMER_EMAIL=a@b.example
        IS_FLOATING=false
        SIGNATURE=00ff
    """.trimIndent()

    @Test
    fun theStateChosenAtLoad() {
        // first run: a trial from now, stored with its type
        val (first, storage) = load(null)
        // With nothing stored, the first load starts a trial at the clock's time and saves it with
        // the @type discriminator.
        assertEquals(TrialState(now), first)
        assertTrue(storage.text!!.contains("\"@type\""))
        // a stored state is read back by its @type
        assertEquals(CommunityEvaluableState, load(storage.text!!.replace(Regex("\\{.*}"), "{\"@type\":\"com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState\"}")).first)
        // Encodes a trial with the same discriminator setting, so a stored trial started three
        // days ago reads back unchanged.
        assertEquals(TrialState(now.minusDays(3)), load(MemoryStorage(null).also { it.write(kotlinx.serialization.json.Json { classDiscriminator = "@type" }.encodeToString(BaseLicenseState.serializer(), TrialState(now.minusDays(3)))) }.text).first)
        // unreadable text, or a stored licence whose key does not verify: the community state
        assertEquals(CommunityState(now), load("{not json").first)
        // The key is embedded as a JSON string, so its newlines are escaped; the key fails
        // verification, so the licensed state gives way to a community state starting now.
        assertEquals(CommunityState(now), load("{\"@type\":\"com.alravia.dbschema.sys.licensing.states.LicensedState\",\"key\":\"$keyText\"}".replace("\n", "\\n")).first)
        // a pending key is consumed and refused like any other
        val pending = MemoryPending(keyText)
        val session = LicenseStateMachine(MemoryStorage(null), pending, clock, verifying).loadState()
        // The pending key is cleared even though it is refused.
        assertNull(pending.key)
        assertFalse(session.state is LicensedState)
    }

    @Test
    fun trialStartsOnlyFromTheEvaluableStateAndEnds() {
        val machine = LicenseStateMachine(MemoryStorage(null), MemoryPending(null), clock, verifying)
        // From community, trial or expired states, activateTrial must return false and leave the
        // state as it was.
        for (state in listOf(CommunityState(now), TrialState(now), ExpiredState("k"))) {
            val session = machine.activate(state)
            assertFalse(session.activateTrial())
            assertEquals(state, session.state)
        }
        val session = machine.activate(CommunityEvaluableState)
        assertTrue(session.activateTrial())
        assertEquals(TrialState(now), session.state)
        // One minute before TRIAL_DAYS have passed, the trial still holds; at exactly TRIAL_DAYS,
        // refresh turns it into a community state stamped with that time, and a second trial is
        // refused.
        clock.time = now.plusDays(TrialState.TRIAL_DAYS).minusMinutes(1)
        assertEquals(TrialState(now), session.refresh())
        clock.time = now.plusDays(TrialState.TRIAL_DAYS)
        assertEquals(CommunityState(now.plusDays(TrialState.TRIAL_DAYS)), session.refresh())
        assertFalse(session.activateTrial())
    }

    @Test
    fun keysAreParsedAndRefused() {
        // Completeness depends on the last line: dropping SIGNATURE makes the key incomplete,
        // while any text ending in the END marker counts as complete.
        assertTrue(LicenseKeyFormat.isComplete(keyText))
        assertFalse(LicenseKeyFormat.isComplete(keyText.lines().dropLast(1).joinToString("\n")))
        assertTrue(LicenseKeyFormat.isComplete("abc\n#### END ####"))
        // a whole key fails its signature; a key without fields fails before; a licence file finds no public key
        assertEquals("invalid license signature", assertThrows(IllegalArgumentException::class.java) { verifying.findLicense(keyText) }.message)
        assertThrows(IllegalArgumentException::class.java) { verifying.findLicense("ID=K-2\nSIGNATURE=00") }
        assertThrows(IllegalArgumentException::class.java) { verifying.findLicense("#### BEGIN ####\nAAAA\n#### END ####") }
        // attachKey with a refused key returns false and keeps the evaluable state.
        val session = LicenseStateMachine(MemoryStorage(null), MemoryPending(null), clock, verifying).activate(CommunityEvaluableState)
        assertFalse(session.attachKey(keyText))
        assertEquals(CommunityEvaluableState, session.state)
        // the renewal security code digests the key's signature
        assertEquals(43, LicenseSignature.encodeSignature(keyText).length)
    }

    @Test
    fun expiryAndPerpetualValidity() {
        val term = license(LocalDate.of(2026, 12, 16))
        // Evaluates isValid inside the checker, with both its clock and its reference time set to
        // at.
        fun valid(l: License, at: LocalDateTime) = LicenseExpiryChecker(FixedClock(at), at).run { l.isValid }
        // A term licence is valid through the whole of its end day and invalid from the next
        // midnight.
        assertTrue(valid(term, LocalDateTime.of(2026, 12, 16, 23, 59)))
        assertFalse(valid(term, LocalDateTime.of(2026, 12, 17, 0, 0)))
        val perpetual = license(LocalDate.of(2026, 1, 31), perpetual = true, issued = LocalDateTime.of(2026, 1, 1, 12, 0))
        // Although its end date has passed, the perpetual licence stays valid until a year and a
        // day after its issue time: one hour before that moment passes, and the moment itself
        // fails.
        assertTrue(valid(perpetual, LocalDateTime.of(2027, 1, 2, 11, 0)))
        assertFalse(valid(perpetual, LocalDateTime.of(2027, 1, 2, 12, 0)))
        // A licence ending far in the future leaves the build current, and one that ended long ago
        // makes it outdated.
        assertFalse(AppContext.isBuildOutdatedFor(license(LocalDate.of(2999, 1, 1))))
        assertTrue(AppContext.isBuildOutdatedFor(license(LocalDate.of(2000, 1, 1))))
    }

    @Test
    fun renewalMilestonesAndStatus() {
        // An in-memory MilestoneStore keyed by licence key id.
        val store = object : MilestoneStore {
            val saved = HashMap<String, EntitlementStatus>()
            override fun findMilestone(keyId: String) = saved[keyId]
            override fun saveMilestone(keyId: String, m: EntitlementStatus) { saved[keyId] = m }
        }
        val evaluator = RenewalEvaluator(LicenseExpiryChecker(clock, now), clock, store)
        // Builds a licence ending daysLeft days after today and asks for the milestone of a
        // LicensedState that points at it.
        fun milestone(daysLeft: Long): RenewalRecord? {
            val repo = KnownLicenses(mapOf("k" to license(now.toLocalDate().plusDays(daysLeft))))
            return evaluator.evaluateRenewal(LicensedState("k"), 1, false, true, repo)
        }
        // The thresholds these cases fix: 14 days left gives nothing, 13 gives the 14-day
        // reminder, 6 gives the 7-day one, 0 gives the last day, and 45 days past the end gives
        // ExpiredEntitled(1).
        assertNull(milestone(14))
        assertEquals(Renewal(ExpiryReminder.DAYS_14, "K-1"), milestone(13))
        assertEquals(Renewal(ExpiryReminder.DAYS_7, "K-1"), milestone(6))
        assertEquals(Renewal(ExpiryReminder.LAST_DAY, "K-1"), milestone(0))
        assertEquals(Renewal(ExpiredEntitled(1), "K-1"), milestone(-45))
        // a milestone recorded for the key is not reported again
        evaluator.recordRenewal(milestone(6)!!)
        // Once it is recorded for K-1, the same 7-day milestone is not reported again.
        assertNull(milestone(6))
        // An expired state with no known licence still yields ExpiredNotEntitled, with no key id;
        // a trial started ten days ago yields RenewalDue; a community state yields nothing.
        assertEquals(Renewal(ExpiredNotEntitled.INSTANCE, null), evaluator.evaluateRenewal(ExpiredState("k"), 1, true, true, KnownLicenses(emptyMap())))
        assertEquals(RenewalDue, evaluator.evaluateRenewal(TrialState(now.minusDays(10)), 1, false, true, KnownLicenses(emptyMap())))
        assertNull(evaluator.evaluateRenewal(CommunityState(now), 3, false, true, KnownLicenses(emptyMap())))
        // the stored code reads back to the same milestone; the status each maps to
        for (m in listOf(ExpiryReminder.DAYS_7, ExpiredEntitled(3), ExpiredNotEntitled.INSTANCE)) {
            // Each milestone's code must decode back to an equal value, and an unknown code gives
            // null.
            assertEquals(m, EntitlementStatus.fromCode(m.code))
        }
        assertNull(EntitlementStatus.fromCode("X"))
        // What one LicenseMilestoneStore saves, a new instance finds; a key that was never saved
        // finds nothing.
        LicenseMilestoneStore().saveMilestone("K-9", ExpiredEntitled(2))
        assertEquals(ExpiredEntitled(2), LicenseMilestoneStore().findMilestone("K-9"))
        assertNull(LicenseMilestoneStore().findMilestone("K-1"))
        // The licence ends today: licensed now, and two days later expired but still entitled to
        // this build.
        val checker = LicenseRenewalChecker(KnownLicenses(mapOf("k" to license(now.toLocalDate()))), LicenseExpiryChecker(clock, now), clock)
        assertEquals(RenewalStatus.LICENSED, checker.renewalStatusFor(LicensedState("k")))
        clock.time = now.plusDays(2)
        assertEquals(RenewalStatus.EXPIRED_ENTITLED_TO_THIS_BUILD, checker.renewalStatusFor(LicensedState("k")))
        // An ExpiredState is unlicensed whatever key it names.
        assertEquals(RenewalStatus.UNLICENSED, checker.renewalStatusFor(ExpiredState("k")))
    }

    @Test
    fun storedStateIsSealedInThePreferences() {
        val storage = PreferencesLicenseStorage()
        storage.write("{\"a\":1}")
        // The raw preference entry must not show the written JSON, while reading through the
        // storage returns it unchanged.
        assertFalse(LicensePreferences.stateEntry().read()!!.contains("\"a\""))
        assertEquals("{\"a\":1}", storage.read())
    }
}
