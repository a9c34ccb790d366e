/*
 * Keeps whitelisted domains with expiry times in a database-backed cache and answers whether a
 * domain is currently whitelisted. Incoming domains are normalized, and their relative timeouts in
 * seconds become absolute millisecond timestamps; each add or remove then asks the VPN controller
 * to refresh. Expiry is lazy: reads delete entries whose timestamp has passed. Before the full
 * list is returned, records kept as a JSON array in shared preferences are moved into the cache
 * once.
 */
package app.dns.net

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain
import com.lantavia.webprotectiondns.sdk.internal.db.WhitelistDb
import dao.DomainCache
import dao.DomainEntry
import time.Clock
import app.tunnel.VpnController
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class DomainsWhitelistSettings(
    private val ctx: Context
) {
    /**
     * Must stay above the cache property, because Kotlin runs init blocks and property
     * initializers in declaration order, so the database is initialized before getInstance() is
     * called on it.
     */
    init {
        WhitelistDb.initialize(ctx)
    }

    private val prefs: SharedPreferences by lazy {
        val sharedPreferences by lazy {
            ctx.getSharedPreferences("lantavia.ids.sdk.prefs", Context.MODE_PRIVATE)
        }
        sharedPreferences
    }
    private val cache: DomainCache = WhitelistDb.instance.domainCache()

    /**
     * Entries are inserted one at a time, and the VPN refresh runs once after all of them.
     */
    suspend fun addDomainsToCache(domainsList: Set<WhitelistedDomain>) {
        domainsList.toTimedDomains().forEach {
            cache.insert(DomainEntry(it.domain, it.timeout))
        }
        VpnController.refresh()
    }

    /**
     * Normalizes the domains and converts each finite timeout (in seconds)
     * to an absolute timestamp relative to the current time.
     * Null or empty domains are skipped.
     */
    private fun Set<WhitelistedDomain>.toTimedDomains() =

        mapTo(mutableSetOf()) { map ->
            val whitelistedDomain = map
            // Returning null puts a null into the set, and filterNotNull below removes it.
            if (whitelistedDomain.domain.isNullOrEmpty()) {
                return@mapTo null
            }

            // Long.MAX_VALUE is kept as is, so now < timestamp always holds later; a timeout of 60
            // with the clock at 1_000_000 ms becomes 1_060_000.
            var timestamp = map.timeout

            // Finite timeout: turn it into an absolute timestamp
            if (timestamp < Long.MAX_VALUE) {
                //convert in ms
                val timeoutInMs = TimeUnit.SECONDS.toMillis(timestamp)
                //add current time
                timestamp = System.currentTimeMillis() + timeoutInMs
            }

            // The stored string is the normalized form, and checkDomain and removeDomains match by
            // exact equality, so they must be given that form.
            WhitelistedDomain(DomainParser.normalizeDomain(map), timestamp)
        }.filterNotNull().toSet()

    /**
     * Migration runs first so that legacy records count toward the result.
     */
    suspend fun getWhitelistedDomains() : Set<WhitelistedDomain> {
        migrateFromSharedPrefToDb()
        val expired = mutableListOf<String>()
        val cached = cache.getAll()
        val now = System.currentTimeMillis()
        // With now at 1_500, an entry stamped 1_000 goes to expired, while one stamped 2_000 is
        // returned with its absolute timestamp as the timeout.
        val domains = cached.mapNotNullTo(mutableSetOf()) {
            if (now < it.timestamp)
                WhitelistedDomain(it.domain, it.timestamp)
            else
                expired.add(it.domain).let { null }
        }

        // Expired entries are deleted so that later reads do not see them.
        expired.forEach {
            cache.remove(it)
        }
        return domains
    }

    data class WhitelistDomainResult(val isWhitelisted: Boolean, val clearCache: Boolean)

    /**
     * Checks whether the given domain is whitelisted. An expired entry is removed
     * and the result asks the DNS server to clear its cache.
     */
    suspend fun checkDomain(domain: String): WhitelistDomainResult {
        val cached = cache.getAll()
        var isWhitelisted = false
        var clearDNSCache = false
        cached.takeIf { it.isNotEmpty() }?.firstOrNull {
            it.domain == domain
        }?.let {
            val now = Clock.currentTimeMillis()
            isWhitelisted = now < it.timestamp
            if (!isWhitelisted) {
                cache.remove(it.domain)
                clearDNSCache = true
            }
        }
        /**
         * A live entry gives (true, false), an expired one is deleted and gives (false, true), and
         * no match gives (false, false).
         */
        return WhitelistDomainResult(isWhitelisted, clearDNSCache)
    }

    suspend fun removeDomains(domainsList: Set<String>) {
        domainsList.forEach {
            cache.remove(it)
        }
        VpnController.refresh()
    }

    /**
     * The JSON keys are the property names of WhitelistedDomain.
     */
    private fun JSONObject.parseDomain() =
        WhitelistedDomain(getString(WhitelistedDomain::domain.name), getLong(WhitelistedDomain::timeout.name))

    private fun readLegacyDomains(): Set<WhitelistedDomain> {
        val jsonArrayString = prefs.getString("whitelist.domains", JSONArray().toString())
        val domains = LinkedHashSet<WhitelistedDomain>()
        try {
            val jsonObj = JSONArray(jsonArrayString.toString())
            val now = System.currentTimeMillis()
            for (i in 0 until jsonObj.length()) {
                val domain = jsonObj.getJSONObject(i).parseDomain()
                // Here timeout is read as an absolute millisecond timestamp, and records at or
                // before now are dropped.
                if (now < domain.timeout) {
                    domains.add(domain)
                }
            }
            val json = JSONArray(domains.toString())
            prefs.edit {
                putString("whitelist.domains", json.toString())
            }
        } catch (jex: JSONException) {
            // Malformed stored data is ignored.
        }
        // On a JSONException the set holds the records parsed before the failure.
        return domains
    }

    /**
     * Reads old JSON records from shared preferences,
     * puts them into the database
     * and clears the preferences records.
     */
    private suspend fun migrateFromSharedPrefToDb() =
        readLegacyDomains().let {
            if (it.isEmpty()) return@let
            addDomainsToCache(it)
            // Resetting to an empty array makes later calls find nothing, so they skip the insert
            // and the VPN refresh.
            prefs.edit {
                putString("whitelist.domains", JSONArray().toString())
            }
        }

    companion object {
        private var instance: DomainsWhitelistSettings? = null

        /**
         * Synchronized so that concurrent first calls create one instance; the context from the
         * first call is the one kept.
         */
        @Synchronized
        fun getInstance(context: Context): DomainsWhitelistSettings {
            return instance ?: DomainsWhitelistSettings(context).also { instance = it }
        }
    }
}
