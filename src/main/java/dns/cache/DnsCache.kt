/*
 * Exposes one shared DNS cache whose clear, insert and lookup calls all forward to a DnsCache2
 * built over a Room database. The get method creates that instance once, under a lock on the
 * companion. Creation also launches impl.init on an IO scope and does not wait for it, so the
 * first calls may run before init has finished.
 */
package dns.cache

import android.content.Context
import androidx.room.Room
import androidx.room.databaseBuilder
import com.lantavia.webprotectiondns.sdk.internal.cache.DnsCacheDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DnsCache private constructor(private val impl: DnsCache2) {

    suspend fun clear() {
        impl.flush()
    }

    suspend fun insert(entry: DnsCacheEntry): Boolean {
        return impl.put(entry)
    }

    suspend fun getEntry(domain: String, isIpv6: Boolean): DnsCacheEntry? {
        return impl.get(domain, isIpv6)
    }

    companion object {

        /**
         * Volatile so that the unlocked read in get sees an instance published by another thread.
         */
        @Volatile private var instance: DnsCache? = null

        private fun createInstance(context: Context): DnsCache {
            // The singleton keeps the application context rather than the caller's context, which
            // may be shorter-lived.
            val applicationContext = context.applicationContext

            val dnsCacheDatabase = Room.databaseBuilder(
                applicationContext,
                DnsCacheDatabase::class.java,
                "dns_cache_db"
            ).build()

            // SupervisorJob keeps one failed child coroutine from cancelling the rest of the
            // scope.
            val cacheScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            val impl = DnsCache2(dnsCacheDatabase, cacheScope)
            cacheScope.launch {
                impl.init()
            }

            return DnsCache(impl)
        }

        fun get(context: Context): DnsCache {
            instance?.let {
                return it
            }

            return synchronized(this) {
                // The second check inside the lock stops two racing callers from each building a
                // database.
                instance ?: createInstance(context).also { instance = it }
            }
        }
    }
}
