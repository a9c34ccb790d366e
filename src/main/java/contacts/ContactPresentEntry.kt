/*
 * Holds one cached contact-presence result and the time it was stored.
 */
package contacts

import time.ElapsedTimestamp

data class ContactPresentEntry(
    val value: Boolean,
    val entryTime: ElapsedTimestamp,
)
