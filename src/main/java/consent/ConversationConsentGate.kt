/*
 * Gates each observed conversation snapshot behind a consent policy and decides, under one lock,
 * whether to submit it, send a consent request or drop it. submit calls decide, which checks the
 * policy mode, eligibility and the cached per-conversation state. It then goes either to
 * allowSubmit, which checks the per-conversation and daily caps, or to evaluate, which handles
 * prompt expiry, cooldown, one prompt at a time, the global throttle and handler presence. Most
 * outcomes are emitted as soon as they are reached. The request is dispatched and SUBMITTED
 * emitted only after the lock is released.
 */
package consent

import app.AppContext
import app.consent.AllowPolicy
import app.emergency.EmergencyNumberChecker
import com.lantavia.zenlavex.alerts.data.ConversationSubmitConsentRequest
import com.lantavia.zenlavex.service.ZenlaVexObserverLogic
import consent.ConsentCache.CacheEntry as ConversationConsent
import consent.ConsentCache.PendingPrompt as PendingConsent
import cyvaro.ZenlaVexConfig
import events.ConsentEventSink
import java.util.UUID
import java.util.concurrent.Executors
import logging.TaggedLogger
import time.ElapsedTimestamp
import time.SyncedTimestamp

/**
 * Every collaborator is passed in as a function and called on each use, so clocks, policy and caps
 * are read fresh for every decision.
 */
internal class ConversationConsentGate(
    private val store: ConsentCache,
    private val realTimeClock: () -> ElapsedTimestamp,
    private val timestampClock: () -> SyncedTimestamp,
    private val consentMode: () -> AllowPolicy,
    private val maxSubmitsPerConversation: () -> Int,
    private val dailySubmitCap: () -> Int,
    private val handlerPresent: () -> Boolean,
    private val normalize: (String) -> String,
    private val requestIdGenerator: () -> String,
    private val dispatchPrompt: (ConversationSubmitConsentRequest) -> Unit,
    private val logDebug: (String) -> Unit,
    private val emit: (ConsentResult) -> Unit,
) {
    /**
     * Guards decide and everything it reaches, including the cache and the fields below; emit
     * callbacks made inside decide run while it is held.
     */
    private val lock = Any()
    /**
     * Set the first time no handler is present and never cleared in this class, so NO_HANDLER is
     * emitted at most once per gate.
     */
    private var noHandlerReported = false
    /**
     * Time of the latest prompt for any conversation; 0 means none yet and turns off the global
     * throttle.
     */
    private var lastPromptAt = ElapsedTimestamp(0L)
    /**
     * Start of the current daily submit window; it and submitsToday roll over in recordSubmit once
     * more than DAILY_WINDOW_MS has passed.
     */
    private var windowStart = ElapsedTimestamp(0L)
    private var submitsToday = 0

    /** Decides what to do with [snapshot]: dispatch a prompt, report a submit, or ignore it. */
    fun submit(snapshot: ConversationSnapshot) {
        // Only the decision is made under the lock; dispatching the request and emitting SUBMITTED
        // happen afterwards, so those callbacks do not hold it.
        val decision = synchronized(lock) { decide(snapshot) }
        when (decision) {
            is ConsentDecision.Prompt -> dispatchPrompt(decision.request)
            ConsentDecision.Allowed -> emitOutcome(ConsentOutcome.SUBMITTED, snapshot)
            ConsentDecision.Ignored -> Unit
        }
    }

    /** Decides the outcome for one [snapshot] under [lock], mutating only this object's state. */
    private fun decide(snapshot: ConversationSnapshot): ConsentDecision {
        val postureMode = consentMode()
        // NEVER drops everything before eligibility is checked, so no outcome is emitted at all.
        if (postureMode == AllowPolicy.NEVER) return ConsentDecision.Ignored
        if (isIneligible(snapshot.identity)) {
            // Conversations without a name or with fewer than two messages never prompt.
            emitOutcome(ConsentOutcome.INELIGIBLE, snapshot)
            return ConsentDecision.Ignored
        }
        // Snapshots whose identity normalizes to the same key share one cache record.
        val key = ConversationKeys.buildKey(snapshot.identity, normalize)
        val now = realTimeClock()
        val record = store[key]

        // A denied conversation stays ignored in every mode.
        if (record?.state == ConsentCache.ConsentState.DENIED) return ConsentDecision.Ignored
        // Because DENIED is checked first, ALWAYS_ALLOW cannot override a denial. ALWAYS_ALLOW and
        // APPROVED both skip prompting but still go through the submit caps.
        if (postureMode == AllowPolicy.ALWAYS_ALLOW) return allowSubmit(key, snapshot, now, "ALWAYS")
        if (record?.state == ConsentCache.ConsentState.APPROVED) {
            return allowSubmit(key, snapshot, now, "APPROVED")
        }

        // Any state other than denied or approved, including a missing record, falls through to
        // the prompting path.
        return evaluate(snapshot, key, now, record)
    }

    private fun evaluate(
        snapshot: ConversationSnapshot,
        key: String,
        now: ElapsedTimestamp,
        record: ConversationConsent?,
    ): ConsentDecision {
        // A prompt left unanswered too long expires to cooldown.
        expireStalePrompt(now)

        // Read after expiry, so a timed-out prompt no longer blocks this or any other
        // conversation.
        val prompt = store.pending
        if (prompt != null && prompt.key == key) {
            // Already prompting for this conversation; keep the same request with the newer snapshot.
            store.pending = PendingConsent(key, snapshot, prompt.request, prompt.promptedAt)
            return ConsentDecision.Ignored
        }

        // A conversation in cooldown stays ignored for [PROMPT_COOLDOWN_MS] after its last prompt.
        val coolingDown = record?.state == ConsentCache.ConsentState.COOLDOWN &&
            now.millis - record.lastPromptedAt.millis < PROMPT_COOLDOWN_MS
        // Cooldown is measured from lastPromptedAt, not from expiry. If a prompt is sent at 0 and
        // times out at 900_000, the conversation stays ignored until 86_400_000; after that the
        // state is still COOLDOWN, but the conversation may be prompted again.
        if (coolingDown) return ConsentDecision.Ignored

        if (prompt != null) return ConsentDecision.Ignored          // one prompt at a time
        // At most one prompt per GLOBAL_PROMPT_THROTTLE_MS across all conversations: a prompt at
        // 1_000_000 blocks new ones until 1_600_000.
        if (lastPromptAt.millis != 0L && now.millis - lastPromptAt.millis < GLOBAL_PROMPT_THROTTLE_MS) {
            return ConsentDecision.Ignored
        }
        // Prompts are also withheld while the daily submit cap is exhausted.
        if (isDailyCapReached(now)) return ConsentDecision.Ignored

        // Checked last, so NO_HANDLER is reported only when a prompt would otherwise have been
        // sent.
        if (!handlerPresent()) {
            reportNoHandler(snapshot)
            return ConsentDecision.Ignored
        }

        return requestConsent(snapshot, key, now)
    }

    private fun isIneligible(identity: ConversationIdentity): Boolean {
        return identity.displayName.isBlank() || identity.knownMessageCount < 2
    }

    private fun allowSubmit(
        key: String,
        snapshot: ConversationSnapshot,
        now: ElapsedTimestamp,
        reason: String,
    ): ConsentDecision {
        val totalObserved = snapshot.totalObserved
        // Reads the record without creating it; a record is created only for a CAPPED or ALLOW
        // verdict.
        return when (verdictFor(store[key], now, totalObserved)) {
            Verdict.CAPPED -> {
                reportRateLimited(key, snapshot)
                ConsentDecision.Ignored
            }
            Verdict.NOTHING_NEW -> ConsentDecision.Ignored // no new messages since the last submit
            Verdict.ALLOW -> {
                recordSubmit(store.getOrCreate(key), now, totalObserved)
                ConsentDecision.Allowed
            }
        }
    }

    private fun requestConsent(
        snapshot: ConversationSnapshot,
        key: String,
        now: ElapsedTimestamp,
    ): ConsentDecision {
        val identity = snapshot.identity
        // The request's times come from the synced clock, while expireStalePrompt enforces expiry
        // with the elapsed clock; both use PROMPT_TIMEOUT_MS.
        val createdAtMillis = timestampClock().millis
        val request = ConversationSubmitConsentRequest(
            requestId = requestIdGenerator(),
            packageName = identity.packageName,
            conversationDisplayName = identity.displayName,
            messageCount = identity.knownMessageCount,
            requestedAtMs = createdAtMillis,
            expiresAtMs = createdAtMillis + PROMPT_TIMEOUT_MS,
        )

        val record = store.getOrCreate(key)
        // Stamps lastPromptedAt, which the later cooldown measures from.
        record.state = ConsentCache.ConsentState.PENDING
        record.lastPromptedAt = now
        record.lastAccess = now
        // While this is set, evaluate ignores every other conversation.
        store.pending = PendingConsent(key, snapshot, request, now)
        lastPromptAt = now
        // ASKED is emitted under the lock, before the request is dispatched in submit.
        emitOutcome(ConsentOutcome.ASKED, snapshot)
        return ConsentDecision.Prompt(request)
    }

    private fun emitOutcome(outcome: ConsentOutcome, snapshot: ConversationSnapshot) {
        emit(ConsentResult(outcome, snapshot))
    }

    /** Emits one NO_HANDLER outcome the first time a prompt is owed but no handler is present. */
    private fun reportNoHandler(snapshot: ConversationSnapshot) {
        if (!noHandlerReported) {
            noHandlerReported = true
            emitOutcome(ConsentOutcome.NO_HANDLER, snapshot)
        }
    }

    /** Deduplicates one capped conversation so repeated passes do not repeat the outcome. */
    private fun reportRateLimited(key: String, snapshot: ConversationSnapshot) {
        val record = store.getOrCreate(key)
        // recordSubmit clears blocked, so RATE_LIMITED is emitted again for this key only after a
        // later successful submit.
        if (record.blocked) return
        record.blocked = true
        emitOutcome(ConsentOutcome.RATE_LIMITED, snapshot)
    }

    /** Moves a prompt pending for [PROMPT_TIMEOUT_MS] or longer to cooldown and reports TIMEOUT. */
    private fun expireStalePrompt(now: ElapsedTimestamp) {
        val prompt = store.pending ?: return
        // For a prompt sent at 0, a call at 899_999 keeps it pending and a call at 900_000 expires
        // it.
        if (now.millis - prompt.promptedAt.millis < PROMPT_TIMEOUT_MS) return
        val record = store.getOrCreate(prompt.key)
        // lastPromptedAt is left unchanged, so the cooldown runs from the prompt time, not from
        // the expiry.
        record.state = ConsentCache.ConsentState.COOLDOWN
        record.lastAccess = now
        emitOutcome(ConsentOutcome.TIMEOUT, prompt.snapshot)
        // Cleared last, because the emit above still reads the pending snapshot.
        store.clearPending()
    }

    /** Builds a gate wired to the production collaborators. */
    companion object {
        /**
         * In milliseconds: 24 hours, 24 hours, 10 minutes and 15 minutes.
         */
        private const val PROMPT_COOLDOWN_MS = 86_400_000L
        internal const val DAILY_WINDOW_MS = 86_400_000L
        private const val GLOBAL_PROMPT_THROTTLE_MS = 600_000L
        private const val PROMPT_TIMEOUT_MS = 900_000L

        @JvmStatic
        fun create(context: AppContext): ConversationConsentGate {
            val tag = TaggedLogger.getInstance().getClassTag(ConversationConsentGate::class.java)
            // One daemon thread runs consent requests in order, off the caller's thread, without
            // keeping the process alive.
            val dispatchExecutor = Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "ConvConsentDispatch").apply { isDaemon = true }
            }
            val emitSink = ConsentEventSink(context)
            // Config values are read inside each lambda, so changes apply from the next decision.
            // When normalizeNumber returns null, the key keeps only digits and '+', turning "(555)
            // 12-3" into "555123".
            return ConversationConsentGate(
                store = ConsentCache({ ElapsedTimestamp() }),
                realTimeClock = { ElapsedTimestamp() },
                timestampClock = { SyncedTimestamp() },
                consentMode = {
                    ZenlaVexConfig.getInstance(context).conversationMode
                },
                maxSubmitsPerConversation = {
                    ZenlaVexConfig.getInstance(context).maxConversationSubmits
                },
                dailySubmitCap = {
                    ZenlaVexConfig.getInstance(context).maxConversationDailySubmits
                },
                handlerPresent = { ZenlaVexObserverLogic.isSupported() },
                normalize = { raw ->
                    EmergencyNumberChecker.normalizeNumber(raw)
                        ?: raw.filter { it.isDigit() || it == '+' }
                },
                requestIdGenerator = { UUID.randomUUID().toString() },
                dispatchPrompt = { request ->
                    dispatchExecutor.execute { ZenlaVexObserverLogic.handleConsentRequest(request) }
                },
                logDebug = { message -> TaggedLogger.getInstance().debug(tag, message) },
                emit = { result -> emitSink.accept(result) },
            )
        }
    }

    /**
     * The result of decide; Prompt carries the request so it can be dispatched after the lock is
     * released.
     */
    internal sealed interface ConsentDecision {
        object Ignored : ConsentDecision

        class Prompt(val request: ConversationSubmitConsentRequest) : ConsentDecision

        object Allowed : ConsentDecision
    }

    /** How a conversation's [ConversationConsent] resolves a submission right now. */
    private enum class Verdict {
        /** Submit: the conversation has new messages and no cap applies. */
        ALLOW,

        /** Nothing newer than the last submit: drop. */
        NOTHING_NEW,

        /** Resubmit cap reached or the daily cap is exhausted: drop. */
        CAPPED,
    }

    /** Whether the daily submission cap is reached within the current window. */
    private fun isDailyCapReached(now: ElapsedTimestamp): Boolean {
        // More than DAILY_WINDOW_MS after windowStart, the cap counts as not reached, even though
        // submitsToday is reset only by the next recordSubmit. With windowStart 0 and a cap of 3,
        // three submits block further ones until 86_400_000; at 86_400_001 the check passes. A cap
        // of 0 blocks everything within the window.
        if (now.millis - windowStart.millis > DAILY_WINDOW_MS) return false
        return submitsToday >= dailySubmitCap()
    }

    /** CAPPED when the resubmit cap is reached, NOTHING_NEW when not newer, else ALLOW. */
    private fun verdictFor(
        record: ConversationConsent?,
        now: ElapsedTimestamp,
        totalObserved: Int,
    ): Verdict {
        when {
            // Per-conversation checks apply only after at least one submit; a new record goes
            // straight to the daily cap.
            record != null && record.count > 0 -> {
                /**
                 * failures holds totalObserved from the last submit. If that was 5, snapshots with
                 * 5 or fewer messages are NOTHING_NEW, and 6 goes on to the cap check. Because
                 * this check comes first, a capped conversation with no new messages is dropped
                 * without RATE_LIMITED.
                 */
                if (totalObserved <= record.failures) return Verdict.NOTHING_NEW
                if (record.count >= maxSubmitsPerConversation()) return Verdict.CAPPED
            }
        }
        // The daily cap applies to every conversation.
        if (isDailyCapReached(now)) return Verdict.CAPPED
        return Verdict.ALLOW
    }

    private fun recordSubmit(record: ConversationConsent, now: ElapsedTimestamp, totalObserved: Int) {
        record.count += 1
        record.failures = totalObserved
        record.lastAccess = now
        // Clearing blocked lets a later cap be reported again.
        record.blocked = false
        // The window rolls lazily: with windowStart 0, a submit at 100_000_000 starts a new window
        // there with submitsToday at 1.
        if (now.millis - windowStart.millis > DAILY_WINDOW_MS) {
            windowStart = now
            submitsToday = 0
        }
        submitsToday++
    }
}
