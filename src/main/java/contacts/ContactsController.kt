/*
 * Serves one process-wide instance from obtain, which fronts ContactLookup with two 60-second
 * presence caches: one keyed by normalized number and one by name. The three entry points differ
 * on missing permission: hasContact throws, checkContact returns false, and isNameInContacts
 * returns null. Results are cached only after a lookup returns.
 */
package contacts

import android.content.Context
import app.AppContext
import calls.PhoneNumber
import com.lantavia.lambada.shared.exception.MissingPermissionException
import startup.AppInitializer

class ContactsController private constructor(originalContext: Context) {
    private val store: AppContext
    private val lookup: ContactLookup
    private val phoneCache: ContactPresenceCache
    private val nameCache: ContactPresenceCache


    init {
        // The app must be initialized before AppContext.getInstance is read and handed to the
        // lookup.
        AppInitializer.initialize(originalContext)
        this.store = AppContext.getInstance(originalContext)
        this.lookup = ContactLookup(store)
        this.phoneCache = ContactPresenceCache()
        this.nameCache = ContactPresenceCache()
    }

    @Throws(MissingPermissionException::class)
    fun hasContact(phoneNumber: PhoneNumber): Boolean {
        // The empty check uses the raw number, while the cache below is keyed by the normalized
        // number.
        if (phoneNumber.number.isEmpty()) {
            return false
        }
        // first check cache
        val cached = phoneCache.getEntry(phoneNumber.normalizedNumber)
        if (cached != null) {
            return cached.value
        }
        // perform contact lookup
        val result = lookup.hasContactForPhone(phoneNumber)
        // update the presence cache
        phoneCache.putEntry(phoneNumber.normalizedNumber, result)

        return result
    }

    fun checkContact(phoneNumber: PhoneNumber): Boolean {
        try {
            return hasContact(phoneNumber)
        } catch (ex: MissingPermissionException) {
            return false
        }
    }

    fun isNameInContacts(name: String): Boolean? {
        // A blank name returns false, not null, even when permission is missing, because no lookup
        // is attempted.
        if (name.isBlank()) {
            return false
        }

        val cachedEntry = nameCache.getEntry(name)
        if (cachedEntry != null) {
            return cachedEntry.value
        }

        return try {
            val result = lookup.hasContactForName(name)
            // update the presence cache
            nameCache.putEntry(name, result)
            result
        } catch (e: MissingPermissionException) {
            null
        }
    }

    companion object {
        private var instance: ContactsController? = null

        /**
         * Synchronization makes concurrent first calls create only one instance; the context
         * passed to later calls is ignored.
         */
        @Synchronized
        fun obtain(originalContext: Context): ContactsController {
            if (instance == null) {
                instance = ContactsController(originalContext)
            }
            return instance as ContactsController
        }
    }
}
