/*
 * Keeps DNS verdicts in an in-memory LRU map keyed by domain and address family, with every map
 * access behind one coroutine mutex. init reloads all database rows into memory and then empties
 * the table, so stored rows are read only once. get checks each hit against its TTL in seconds and
 * removes expired ones, while put and flush change memory only.
 */
package dns.cache

import com.lantavia.webprotectiondns.sdk.internal.cache.DnsCacheDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DnsCache2(
    private val database: DnsCacheDatabase,
    private val scope: CoroutineScope,
) {
    private val cache = LruCache2(100)
    private val mutex = Mutex()

    private suspend fun clearData() {
        try {
            database.getDao().clear()
        } catch (e: Exception) {
        }
    }

    /**
     * Keeps IPv4 and IPv6 answers for the same name apart, for example "example.com:true" for
     * IPv6.
     */
    private fun cacheKey(domain: String, isIpv6: Boolean): String {
        return "$domain:$isIpv6"
    }

    suspend fun flush() {
        mutex.withLock {
            cache.clear()
        }
    }

    suspend fun get(domain: String, isIpv6: Boolean): DnsCacheEntry? {
        return try {
            mutex.withLock {
                cache.get(cacheKey(domain, isIpv6))
            }?.let { entry ->
                val now = System.currentTimeMillis() / 1000
                // Compares whole seconds: with timestamp 1000 and ttl 60, the entry is returned up
                // to now 1059 and counts as expired at 1060.
                if (now - entry.timestamp < entry.ttl) {
                    return entry
                }

                // Expired entries are dropped from the cache
                mutex.withLock {
                    if (cache.get(cacheKey(domain, isIpv6)) === entry) {
                        cache.remove(cacheKey(domain, isIpv6))
                    }
                }
                return null
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun init() {
        mutex.withLock {
            cache.clear()
            cache.setCapacity(100)
            val loadDataResult = this.loadData()
            if (!loadDataResult) {
                cache.clear()
            }
            // Runs even when loading failed, so every init empties the table.
            this.clearData()
        }
    }

    private suspend fun loadData(): Boolean {
        return try {
            var cnt = 0
            database.getDao().getAll().forEach {
                try {
                    val entry = DnsCacheEntry(
                        domain = it.domain,
                        isIpv6 = it.isIpv6,
                        decisionMaker = it.decisionMaker,
                        blockedReason = it.blockedReason,
                        status = it.status,
                        categories = it.categories,
                        ttl = it.ttl,
                        timestamp = it.timestamp,
                    )
                    // Raising capacity with each loaded row stops rows from evicting each other.
                    // After a full load it equals the number of rows converted, but never less
                    // than 100.
                    cache.setCapacity(maxOf(100, ++cnt))
                    cache.put(cacheKey(it.domain, it.isIpv6), entry)
                } catch (e: Exception) {
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun put(entry: DnsCacheEntry): Boolean {
        return try {
            mutex.withLock {
                cache.put(cacheKey(entry.domain, entry.isIpv6), entry)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object
}
