/*
 * Keeps an ordered list of DNS server URLs and a cursor into it, returning the current server and
 * advancing when the next one is requested. The list is replaced when the repository publishes new
 * domains or the benchmarker publishes a sorted order. Each replacement resets the cursor and
 * records the first URL through IdsManager. The synchronized methods make the list and the cursor
 * change together.
 */
package app.dns.net

import android.os.Handler
import android.os.Looper
import firewall.IdsManager
import logging.Logger
import androidx.lifecycle.Observer
import dns.servers.DnsServerHolder
import java.util.Locale

/**
 * Provides the current DNS server and moves to the next one on request.
 */
object UrlServerProvider {
    // Server list; starts with the default server until an update arrives.
    private val servers = mutableListOf(DnsServerHolder.backupServer)

    private val benchmarker = Benchmarker()

    // points to the current server in the list
    private var currentIndex: Int = 0

    fun registerObservers(
        onDomainUpdate: Observer<List<String>>,
        onBenchmarkResult: Observer<List<String>>
    ) {
        IdsManager.repository.getBenchmarkList().observeForever(onDomainUpdate)
        benchmarker.results().observeForever(onBenchmarkResult)
    }

    /**
     * Creates the observers for server list updates and benchmark results
     * and registers them on the main thread.
     */
    fun ensureObserversRegistered() {
        val onDomainUpdate = Observer<List<String>> { domainList ->
            if (domainList.isNotEmpty()) {
                Logger.info("UrlServerProvider", String.format(Locale.ENGLISH, "DNST DNS domain update %s", domainList[0]))
                // The unsorted list is installed right away, and onBenchmarkResult replaces it
                // whenever sorted results are published.
                benchmarker.benchmark(domainList, true)
                updateServers(domainList)
            }
        }

        val onBenchmarkResult = Observer<List<String>> { domainList ->
            if (domainList.isNotEmpty()) {
                Logger.debug("UrlServerProvider", "Sorted servers are: ${domainList.joinToString()}")
                updateServers(domainList)
            }
        }

        // Off the main thread, registration is posted to the main looper, so it has not happened
        // yet when this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            registerObservers(onDomainUpdate, onBenchmarkResult)
        } else {
            Handler(Looper.getMainLooper()).post {
                registerObservers(onDomainUpdate, onBenchmarkResult)
            }
        }
    }

    // Returns the current server. If next is true, a benchmark is started and
    // the index moves to the next server; null is returned when the list wraps around.
    @Synchronized
    fun nextServer(next: Boolean): String? {
        if (next) {
            Logger.debug("UrlServerProvider", "Try to start benchmark because next server was requested...")
            // With three servers and the cursor at 2, a next request moves to 3, wraps to 0 and
            // returns null; a following call with next false returns the first server.
            benchmarker.benchmark(servers)
            currentIndex++
            if (currentIndex >= servers.size) {
                currentIndex = 0
                return null
            }
        }
        IdsManager.recordCurrentUrl(servers[currentIndex])
        return servers[currentIndex]
    }

    // Update our server list and reset index to 0
    @Synchronized
    fun updateServers(domainList: List<String>) {
        servers.clear()
        servers.addAll(domainList)
        // We are setting here the beginning `currentIndex` pointer.
        currentIndex = 0
        // Indexing element 0 requires a non-empty list, and both observers check isNotEmpty before
        // calling.
        IdsManager.recordCurrentUrl(servers[currentIndex])
    }
}
