/*
 * Keeps per-channel consent state in an access-ordered map capped at maxEntries, along with one
 * pending prompt slot. Every lookup through get or getOrCreate first calls sweep, which uses the
 * injected clock to drop entries whose lastAccess is older than ttlMs. It does this at most once
 * per sweepIntervalMs.
 */
package consent

import com.lantavia.zenlavex.alerts.data.ConversationSubmitConsentRequest
import time.ElapsedTimestamp

/**
 * Consent state kept in memory:
 *  - the per-channel [CacheEntry] entries, bounded by [maxEntries] and
 *    expired by the [ttlMs] sweep, and
 *  - the [pending] prompt for the capture in progress.
 */
internal class ConsentCache(
    private val clock: () -> ElapsedTimestamp,
    private val maxEntries: Int = 128,
    private val ttlMs: Long = 7 * 24 * 60 * 60 * 1000L,
    private val sweepIntervalMs: Long = 5 * 60 * 1000L,
) {
    /** Consent workflow state of a channel. */
    enum class ConsentState {
        PENDING,
        APPROVED,
        DENIED,
        COOLDOWN,
    }

    /**
     * Per-channel state. Each instance lives in [entries], ordered by last
     * access. The whole entry expires as a unit on the [ttlMs] sweep.
     */
    class CacheEntry {
        /** Workflow state for the channel; null until one is set. */
        var state: ConsentState? = null

        /** Consecutive denials. */
        var count = 0

        /** Consecutive capture failures. */
        var failures = 0

        /** Whether the channel is blocked. */
        var blocked = false

        /** When this entry was created. */
        var createdAt: ElapsedTimestamp = ElapsedTimestamp(0)

        /** When the last consent prompt fired. Zero until the first prompt. */
        var lastPromptedAt: ElapsedTimestamp = ElapsedTimestamp(0)

        /** Last time this entry was used — drives the TTL sweep. */
        var lastAccess: ElapsedTimestamp = ElapsedTimestamp(0)
    }

    /** The consent prompt shown for a captured conversation. */
    class PendingPrompt(
        val key: String,
        val snapshot: ConversationSnapshot,
        val request: ConversationSubmitConsentRequest,
        val promptedAt: ElapsedTimestamp,
    )

    /** Per-channel cache in access order, capped at [maxEntries]. The TTL sweep drops entries whose [CacheEntry.lastAccess] has aged out. */
    private val entries =
        object : LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
            /**
             * Runs after each insert: once size passes maxEntries, the head of the access-ordered
             * map (the least recently read or written key) is evicted, so a 129th key with the
             * default cap removes one entry.
             */
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>): Boolean = size > maxEntries
        }

    /** [ElapsedTimestamp] of the last TTL sweep — the stamp the [sweepIntervalMs] gate compares against. */
    private var lastSweep: ElapsedTimestamp = ElapsedTimestamp(0)

    /**
     * A single slot: assigning a new prompt replaces the previous one, and sweep never touches it.
     */
    var pending: PendingPrompt? = null

    /** Clears the pending prompt. */
    fun clearPending() {
        pending = null
    }

    /** Returns the cached entry for [key], or null. A hit moves it to the LRU tail. */
    operator fun get(key: String): CacheEntry? {
        // Sweeping before the read keeps an aged-out entry from being returned, but only when the
        // interval gate lets the sweep run.
        sweep()
        return entries[key]
    }

    /** Returns the existing entry for [key] or creates a fresh one, stamped as accessed now. */
    fun getOrCreate(key: String): CacheEntry {
        sweep()
        // A newly inserted entry can trigger the size-cap eviction of the eldest key.
        return entries.getOrPut(key) { CacheEntry().also { it.lastAccess = clock() } }
    }

    /**
     * Drops entries whose last access is older than [ttlMs]. Runs only when
     * at least [sweepIntervalMs] has elapsed since the last sweep.
     */
    fun sweep() {
        val now = clock()
        // With the default 300,000 ms interval, a last sweep at 1,000,000 and now at 1,200,000
        // gives 200,000, so the call returns without sweeping.
        if (now.millis - lastSweep.millis < sweepIntervalMs) return
        // Stamped before iterating, so the next interval is measured from this sweep.
        lastSweep = now
        // Removing through the iterator avoids ConcurrentModificationException, and iterating the
        // entry set does not reorder the access list.
        val iter = entries.entries.iterator()
        while (iter.hasNext()) {
            // The comparison is strict, so an entry exactly ttlMs old is kept until a later sweep.
            if (now.millis - iter.next().value.lastAccess.millis > ttlMs) iter.remove()
        }
    }

    companion object
}
