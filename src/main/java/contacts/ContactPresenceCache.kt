/*
 * Remembers, per key, whether a contact was found, with each entry valid for 60 seconds after
 * putEntry. Stale entries are removed lazily when getEntry finds them. The concurrent map lets
 * threads read and write without outside locking.
 */
package contacts

import java.util.concurrent.ConcurrentHashMap
import time.ElapsedTimestamp

class ContactPresenceCache {
    private val entries: MutableMap<String, ContactPresentEntry> = ConcurrentHashMap()
    private val timeoutMillis: Long = 60000

    // returns null if no entry has been set or if the entry is older than the timeout,
    // otherwise the cached entry, whose value tells whether the contact was found
    fun getEntry(phoneNumber: String): ContactPresentEntry? {
        val cacheEntry = entries[phoneNumber] ?: return null

        // entry was set more than a minute ago, drop it
        if (cacheEntry.entryTime.millis + timeoutMillis < ElapsedTimestamp().millis) {
            entries.remove(phoneNumber)
            return null
        }

        return cacheEntry
    }

    fun putEntry(phoneNumber: String, value: Boolean) {
        // Overwrites any earlier entry for the key and restarts its 60-second window.
        entries[phoneNumber] = ContactPresentEntry(value, ElapsedTimestamp())
    }
}
