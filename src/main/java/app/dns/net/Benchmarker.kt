/*
 * Orders the DNS servers by how fast each answers: benchmark() times a TCP connect to port 443 of
 * every server on a background thread and publishes the list fastest first, servers that did not
 * answer within the timeout last in their given order. A benchmark asked for while one runs is
 * skipped unless force is set.
 */
package app.dns.net

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import logging.Logger
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class Benchmarker {
    private val results = MutableLiveData<List<String>>()
    private val running = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "DnsBenchmark").apply { isDaemon = true }
    }

    fun results(): LiveData<List<String>> = results

    fun benchmark(servers: List<String>, force: Boolean = false) {
        if (!running.compareAndSet(false, true) && !force) {
            Logger.debug("Benchmarker", "benchmark already running, skipped")
            return
        }
        val snapshot = servers.toList()
        executor.execute {
            try {
                val timed = snapshot.map { it to connectTime(it) }
                val sorted = timed.filter { it.second >= 0 }.sortedBy { it.second }.map { it.first } +
                    timed.filter { it.second < 0 }.map { it.first }
                results.postValue(sorted)
            } finally {
                running.set(false)
            }
        }
    }

    /** Milliseconds to connect to the server (host or host:port, port 443 by default), or -1. */
    private fun connectTime(server: String): Long {
        val (host, port) = try {
            DomainParser.parseHostPort(if (server.contains(":")) server else "$server:443")
        } catch (e: Exception) {
            return -1
        }
        val start = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
            (System.nanoTime() - start) / 1_000_000
        } catch (e: Exception) {
            -1
        }
    }

    companion object {
        private const val TIMEOUT_MS = 2000
    }
}
