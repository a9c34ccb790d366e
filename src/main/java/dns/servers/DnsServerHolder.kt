/*
 * Keeps the current DNS server configuration fetched from a cloud endpoint and exposes it to
 * observers through event channels. On construction it restores the last saved response and mode
 * from IdsSettings, then either fetches at once or schedules a retry if offline, and registers an
 * hourly background task under the same tag. updateDns throttles and launches updateDnsSync on an
 * IO coroutine. A parsed 200 response goes to applyResponse, which publishes the lists, advances
 * the mode and persists the response with its timestamp. Any failure replaces the benchmark list
 * with a single backup server and schedules a retry in fifteen minutes.
 */
package dns.servers

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import app.settings.AppSettings
import app.belrero.SharedCloudComm
import com.bd.android.shared.BDUtils
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.google.gson.Gson
import firewall.IdsSettings
import json.JsonObjectWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.lifecycle.MutableLiveData
import com.google.gson.annotations.SerializedName
import time.Clock
import java.net.InetAddress
import java.util.concurrent.TimeUnit

class DnsServerHolder(val context: Context) {

    companion object {
        /**
         * Mutable and shared by every instance: it seeds the initial benchmark list and is the
         * fallback when no JWT DNS URL applies.
         */
        var backupServer = "dns.example"
    }

    private val nimbusUrl = "https://cloud.example"
    /**
     * The JWT URL wins only when JWT is enabled and the URL is non-empty; otherwise backupServer
     * is returned.
     */
    private fun resolveBackupServer(): String {
        val jwtUrl = AppSettings.strongDnsUrl
        return if(AppSettings.isJwtEnabled && jwtUrl.isNotEmpty()) jwtUrl else backupServer
    }

    val cacheKey = "strongdns/config"

    private val benchmarkInterval = MutableLiveData<Int>()
    /**
     * Starts as a one-element list holding backupServer, so observers see a server before any
     * response arrives.
     */
    private val benchmarkList = MutableLiveData(Array(1) { backupServer }.toList())
    fun getBenchmarkList(): LiveData<List<String>> {
        return benchmarkList
    }

    private val servers = MutableLiveData<List<StrongDnsServer>>()
    fun getServers(): LiveData<List<StrongDnsServer>> {
        return servers
    }

    /**
     * Current mode (0=default,1=bd,2=fallback)
     */
    private val modeLiveData = MutableLiveData(IdsSettings.getLastDnsState())
    /**
     * Written only through setMode, which keeps this field and modeLiveData in step.
     */
    var mode: Int = 0
        private set

    init {
        // Runs first so mode is restored before computeMode reads it for a fresh response.
        loadCached()
        if(!BDUtils.isInternetOn(context)) {
            // When offline, a one-off task retries after 60 seconds instead of requesting now.
            scheduleRetry(delay = 1, TimeUnit.MINUTES)
        }
        else {
            updateDns(context)
        }
        // Passing false avoids a second fetch, since the branch above already requested or
        // scheduled one.
        schedulePeriodic(false)
    }

    private fun loadCached() {
        IdsSettings.getLastDnsServersUpdate()?.let { cached ->
            Gson().fromJson(cached, StrongDnsResponse::class.java)?.let {
                // A cached response with strongDns false is not published, but the saved mode is
                // still restored below.
                if (it.strongDns) publish(it)
            }
        }
        setMode(IdsSettings.getLastDnsState())
    }

    /**
     * Decide final mode based on the current mode and the result of the cloud call
     */
    private fun computeMode(resp: StrongDnsResponse): Int {
        // Example: mode 1 with strongDns true but an empty benchmark list gives 2; a later
        // response with both set returns it to 1. Mode 0 stays 0 on a failed response.
        return when (mode) {
            0 -> if (resp.strongDns && resp.benchmarkList.isNotEmpty()) 1 else mode // idle -> bd only if allowed
            1 -> if (!resp.strongDns || resp.benchmarkList.isEmpty()) 2 else mode // bd -> fallback on failure
            2 -> if (resp.strongDns && resp.benchmarkList.isNotEmpty()) 1 else mode // fallback -> bd if bd is ok
            else -> mode
        }
    }

    /**
     * Schedule next DNS update request
     */
    private fun scheduleRetry(delay: Long, timeUnit: TimeUnit) {
        // Example: delay 15 with MINUTES gives 900 seconds.
        val seconds = timeUnit.toSeconds(delay)
        BDTaskScheduler.getInstance(context).scheduleOneOffTask(
            0,
            "com.lantavia.ids.DNS_UPDATE",
            null,
            seconds,
            true,
            false
        )
        BDUtils.logDebugDebug("DNSHolder", "Scheduled $cacheKey request in ${seconds}s.")
    }

    /**
     * Schedules the hourly DNS update and optionally runs one right away
     */
    private fun schedulePeriodic(triggerInit: Boolean) {
        // One-hour period with a one-minute flex window.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(
            0,
            "com.lantavia.ids.DNS_UPDATE",
            null,
            TimeUnit.HOURS.toSeconds(1),
            TimeUnit.MINUTES.toSeconds(1),
            true,
            false
        )
        if (triggerInit) updateDns(context)
    }

    private fun setMode(newMode: Int) {
        mode = newMode
        // On the main thread the value is set synchronously; from other threads postValue delivers
        // it later, though the mode field is already updated.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            modeLiveData.value = newMode
        } else {
            modeLiveData.postValue(newMode)
        }
    }

    data class StrongDnsServer(
        @SerializedName("types") val type: List<String>,
        @SerializedName("ports") val port: List<Int>,
        @SerializedName("address") val address: InetAddress
    )
    data class StrongDnsResponse(
        @SerializedName("strongdns") val strongDns: Boolean,
        @SerializedName("servers") val servers: List<StrongDnsServer>,
        @SerializedName("benchmark") val benchmarkList: List<String>,
        @SerializedName("benchmark_interval") val benchmarkInterval: Int
    )

    /**
     * Order matters: computeMode reads the previous mode, and the timestamp stored last is what
     * the throttle in updateDns compares against.
     */
    fun applyResponse(resp: StrongDnsResponse) {
        // if we have a fresh response, use it
        publish(resp)
        setMode(computeMode(resp))
        IdsSettings.setLastDnsState(mode)
        IdsSettings.setLastDnsServersUpdate(Gson().toJson(resp, StrongDnsResponse::class.java))
        IdsSettings.setLastDnsServersUpdateTime(System.currentTimeMillis())
        BDUtils.logDebugError("DNSHolder", "DNS servers update successful : $resp")
    }

    /**
     * The threshold is 59 minutes, the hour minus the periodic task's one-minute flex. Example: an
     * update 58 minutes ago skips the request; 59 minutes ago lets it through.
     */
    fun updateDns(context: Context) {
        // skip the request if the last update was less than an hour ago
        if(Clock.currentTimeMillis() - IdsSettings.getLastDnsServersUpdateTime() < TimeUnit.HOURS.toMillis(1) - TimeUnit.MINUTES.toMillis(1)) {
            return
        }
        // Each call starts a new scope, so the launched request is not tied to any lifecycle and
        // is not cancelled here.
        CoroutineScope(Dispatchers.IO).launch { updateDnsSync() }
    }

    /**
     * Fetches only while no servers have been published; unlike updateDns it ignores the time
     * throttle and runs in the caller's coroutine.
     */
    suspend fun ensureUpdated() {
        if (!getServers().value.isNullOrEmpty()) {
            return
        }
        updateDnsSync()
    }

    private suspend fun updateDnsSync() {
        val isJwtEnabled = AppSettings.isJwtEnabled
        val sir = SharedCloudComm()
        // Without JWT the request targets nimbusUrl; with JWT the client's own server is used.
        if (!isJwtEnabled) {
            sir.setCustomServer(nimbusUrl)
        }
        sir.request(cacheKey, JsonObjectWrapper())?.let { result ->
            val resultCode = result.status

            if (resultCode == 200) {
                // The response body is read from the result's requestId field.
                val responseString = result.requestId
                val parsedResponse = Gson().fromJson(responseString, StrongDnsResponse::class.java)
                if (parsedResponse != null) {
                    applyResponse(parsedResponse)
                    BDUtils.logDebugVerbose("DNSHolder", "$cacheKey request succeeded: response = $parsedResponse")
                    // Returning here skips the fallback and retry below.
                    return
                } else {
                    BDUtils.logDebugError("DNSHolder", "$cacheKey request failed: response is null")
                }
            }
        }
        // cloud request failed -> keep the current mode and fall back to the backup server
        val server = resolveBackupServer()
        // A missing result, a non-200 status and an unparsable body all arrive here. Only the
        // benchmark list changes; servers and mode keep their values.
        benchmarkList.postValue(listOf(server))
        BDUtils.logDebugDebug("DNSHolder", "$cacheKey request failed: using backupServer=$server")
        scheduleRetry(15, TimeUnit.MINUTES)
    }

    /**
     * Uses the same main-thread test as setMode to choose between setting and posting.
     */
    private fun publish(r: StrongDnsResponse) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            servers.value = r.servers
            benchmarkInterval.value = r.benchmarkInterval
            benchmarkList.value = r.benchmarkList
        } else {
            servers.postValue(r.servers)
            benchmarkInterval.postValue(r.benchmarkInterval)
            benchmarkList.postValue(r.benchmarkList)
        }
    }

}
