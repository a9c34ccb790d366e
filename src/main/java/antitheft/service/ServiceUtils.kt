/*
 * Checks whether location can be used, moves a service into the foreground with a shared
 * notification, and uploads a location with retries. startEmptyForegroundService2 gets its
 * notification and id from createForegroundNotification, both read from EvroVioProvider's foreground
 * notification, and passes them to ForegroundServiceHelper. sendLocationWithRetry posts through
 * CloudMessageManager and, on success, records the send time in LocationRepository. Every helper
 * reads shared EvroVioProvider state, so that state must be set up before any call.
 */
package antitheft.service

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import logging.Logger
import app.location.LocationRepository
import app.multiwindow.ForegroundServiceHelper
import time.Clock
import com.bd.android.shared.permission.PermissionUtils
import com.lantavia.antitheft.sdk.CloudMessageManager
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

object ServiceUtils {

    /**
     * Pairs a notification with the id it must be posted under, so callers can destructure both in
     * one step.
     */
    data class ForegroundNotification(val notification: Notification, val notificationId: Int)

    fun isLocationAvailable(): Boolean {
        val context = EvroVioProvider.context
        val hasLocationPermission = PermissionUtils.hasLocationPermission(context)
        val hasLocationServices = PermissionUtils.hasLocationServices(context)
        Logger.debug(
            tag = "ServiceUtils",
            message = "hasLocationPermission: $hasLocationPermission, hasLocationServices: $hasLocationServices"
        )
        /**
         * True only when both the permission and the device's location services are on; either one
         * alone gives false.
         */
        return hasLocationServices && hasLocationPermission
    }

    /**
     * Returns true once startForeground returns without throwing; any exception is logged,
     * reported when a crash reporter is configured, and turned into false, so the caller decides
     * whether to stop the service.
     */
    fun startEmptyForegroundService2(service: Service): Boolean {
        Logger.debug(
            tag = "ServiceUtils",
            message = "Starting empty foreground service"
        )

        return try {
            val (notification, notificationId) = createForegroundNotification()
            // The location type is passed only from Q (API 29) on; older releases get
            // FOREGROUND_SERVICE_TYPE_NONE.
            val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
            }
            ForegroundServiceHelper.startForeground(
                service,
                notificationId,
                notification,
                foregroundServiceType,
            )
            true
        } catch (e: Exception) {
            Logger.info(
                tag = "ServiceUtils",
                message = (e::class.simpleName
                    ?: "Exception") + " when executing startEmptyForegroundService() ${e.message}, stopping the service"
            )
            EvroVioProvider.config?.crashReporter?.report(Throwable("ServiceUtilsException when starting foreground service=${e.message}"))
            return false
        }
    }

    fun createForegroundNotification(): ForegroundNotification {
        val evroVioForegroundNotification = EvroVioProvider.evroVioForegroundNotification
        val notification = evroVioForegroundNotification.getNotification()
        val notificationId = evroVioForegroundNotification.id

        Logger.debug(
            tag = "ServiceUtils",
            message = "notificationId: $notificationId, notification: $notification"
        )
        return ForegroundNotification(
            notification = notification,
            notificationId = notificationId
        )

    }

    suspend fun sendLocationWithRetry(location: Location) {
        val retryIntervals =
            listOf(
                TimeUnit.MINUTES.toMillis(1L),
                TimeUnit.MINUTES.toMillis(3L),
                TimeUnit.MINUTES.toMillis(5L),
            )

        // The range 0..size is inclusive, so there are four attempts: failures on attempts 1, 2
        // and 3 wait 1, 3 and 5 minutes before the next try, and a fourth failure ends the loop
        // with no wait, about 9 minutes in all.
        for (attempt in 0..retryIntervals.size) {
            val response = CloudMessageManager.sendLocation(EvroVioProvider.context, location)
            // Only a response equal to 200 counts as success, and the last-sent time is updated
            // only then.
            if (response == 200) {
                LocationRepository.setLastSentTime(Clock.now())
                Logger.debug("ServiceUtils", "Location sent successfully")
                return
            } else {
                Logger.info("ServiceUtils", "Failed to send location, attempt ${attempt + 1}")
                if (attempt < retryIntervals.size) {
                    delay(retryIntervals[attempt])
                }
            }
        }
        Logger.info("ServiceUtils", "Failed to send location after ${retryIntervals.size + 1} attempts")
    }
}
