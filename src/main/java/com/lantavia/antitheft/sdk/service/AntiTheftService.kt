/*
 * A started, unbound foreground service that streams device locations once per day. onStartCommand
 * first promotes the service to the foreground, then checks that AntiTheftManager is initialized
 * and that location is available. Failing any of these checks stops the service. On the first
 * successful start it collects the location flow on a background scope. Each location is sent with
 * retry and then saved locally, and onDestroy stops the location updates.
 */
package com.lantavia.antitheft.sdk.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.bd.android.shared.location.LocationClient
import com.bd.android.shared.services.ForegroundServiceManager
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import location.FusedLocationClient
import location.LocationStorage
import logging.Logger
import manager.AntiTheftManager
import antitheft.service.ServiceUtils
import java.util.concurrent.TimeUnit

class AntiTheftService : Service() {
    private val tag = "ANTITHEFT_SERVICE"
    /**
     * One day in milliseconds, 86,400,000, passed as the requested update interval.
     */
    private val updateIntervalMillis = TimeUnit.DAYS.toMillis(1)
    /**
     * Guards against starting a second location collector when onStartCommand runs again for an
     * already running service.
     */
    var running = false
    /**
     * SupervisorJob means one failed send or save coroutine does not cancel the flow collection or
     * the other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The location client is built on first access, from the fused provider bound to this
     * service's context.
     */
    private val locationClient: LocationClient by lazy { createLocationClient() }

    private fun createLocationClient(): LocationClient {
        val client = LocationServices.getFusedLocationProviderClient(this)
        return FusedLocationClient(client)
    }

    private fun startLocationMonitoring() {
        Logger.v(tag, "Starting location monitoring")
        locationClient
            .startLocationUpdates(updateIntervalMillis)
            .catch { e ->
                e.printStackTrace()
                Logger.d(tag, "Location client exception: $e")
            }.onEach { location ->
                Logger.v(tag, "Location received: $location")
                // Each location gets its own coroutine, so a slow retry does not hold up the next
                // location. Within it, the send finishes before the save.
                scope.launch {
                    ServiceUtils.sendLocationWithRetry(location)
                    LocationStorage.save(location)
                }
            }.launchIn(scope)
    }

    override fun onCreate() {
        super.onCreate()
        ForegroundServiceManager.addRunningService(this)
        Logger.v(tag, "Creating AntiTheftService")
    }

    override fun onDestroy() {
        ForegroundServiceManager.removeRunningService(this)
        locationClient.stopLocationUpdates()
        running = false
        Logger.v(tag, "AntiTheftService stopped")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        Logger.v(tag, "Starting AntiTheftService")

        // The foreground promotion comes first, because a service started with
        // startForegroundService must call startForeground promptly even if it then stops.
        if (!ServiceUtils.startEmptyForegroundService2(this)) {
            Logger.i(tag, "ForceForeground failed, stopping the service")
            stopSelf()
            return START_NOT_STICKY
        }

        if (!AntiTheftManager.isInitialized()) {
            Logger.i(tag, "AntiTheftManager not initialized, stopping the service")
            stopSelf()
            return START_NOT_STICKY
        }

        if (!ServiceUtils.isLocationAvailable()) {
            Logger.i(tag, "canStartForegroundService=false")
            stopSelf()
            return START_NOT_STICKY
        }

        if (!running) {
            Logger.v(tag, "AntiTheftService is not running, starting it")
            startLocationMonitoring()
            running = true
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // these checks again.
        return START_STICKY
    }
}
