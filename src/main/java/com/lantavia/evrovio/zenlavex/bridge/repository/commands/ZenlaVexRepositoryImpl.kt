/*
 * Routes method-channel calls for scam alert to the SCAM_ALERT commands (through AutofillCompat) or
 * to the engagement controller and reports the outcome on the call's result. resolveMethodCall maps
 * the method name to a ZenlaVexMethods value, starts the matching command and replies from its
 * callback: true or a plain value on success, a JSON string for the missing permissions, or an
 * error code, the message and null details on failure. The setup and notification commands reply
 * at once; the Boolean return tells the caller whether this repository recognised the method.
 */
package com.lantavia.evrovio.zenlavex.bridge.repository.commands

import android.content.Context
import autofill.AutofillCompat
import com.lantavia.evrovio.bridge.sdkmodules.model.error.ZenlaVexErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ZenlaVexRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.ZenlaVexMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.hasSmsPermissionInManifest
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import engagement.EngagementController
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class ZenlaVexRepositoryImpl(
    private val service: AutofillCompat,
    private val moshi: Moshi,
    private val errorCodeResolver: ZenlaVexErrorCodeResolver,
    private val scheduledNotificationsManager: EngagementController,
    private val context: Context
) : ZenlaVexRepository {

    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        val method = ZenlaVexMethods.fromString(call.method)

        // Answers a command's response: success with the value given by onSuccess, or the error.
        fun <T> reply(onSuccess: (T) -> Any?): (EvroVioResponse<T, *>) -> Unit = { response ->
            when (response) {
                is EvroVioResponse.Success -> result.success(onSuccess(response.response))
                is EvroVioResponse.Error -> {
                    result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                    DebugLogger.e("$PLUGIN_TAG $method", response.error.message)
                }
            }
        }

        when (method) {
            ZenlaVexMethods.GET_MISSING_PERMISSIONS -> service.getMissingPermissions(reply { permissions ->
                val adapter = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
                adapter.toJson(permissions.map { it.name })
            })

            // A missing or non-Boolean status argument is read as false.
            ZenlaVexMethods.SET_SMS_SCAN_STATUS ->
                service.setSmsScanStatus(call.argument<Any>("status") as? Boolean == true, reply<Unit> { true })

            ZenlaVexMethods.GET_SMS_SCAN_STATUS -> service.getSmsScanStatus(reply<Boolean> { it })

            ZenlaVexMethods.SET_NOTIFICATION_SCAN_STATUS ->
                service.setNotificationScanStatus(call.argument<Any>("status") as? Boolean == true, reply<Unit> { true })

            ZenlaVexMethods.GET_NOTIFICATION_SCAN_STATUS -> service.getNotificationScanStatus(reply<Boolean> { it })

            ZenlaVexMethods.HAS_SMS_PERMISSION_IN_MANIFEST -> result.success(hasSmsPermissionInManifest(context))

            // The event handler builds its notification and overlay settings itself, so the
            // setup calls only acknowledge.
            ZenlaVexMethods.SETUP_THREAT_URL_ALERT_NOTIFICATION_SETTINGS,
            ZenlaVexMethods.SETUP_THREAT_URL_ALERT_OVERLAY_SETTINGS,
            ZenlaVexMethods.SETUP_NOTIFICATIONS_SETTINGS -> {
                DebugLogger.i(PLUGIN_TAG, "ZenlaVexRepository $method")
                result.success(true)
            }

            ZenlaVexMethods.SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                val forceRescheduling = call.argument<Any>("forceRescheduling") as? Boolean == true
                val daysUntilTrigger = call.argument<Any>("daysUntilTrigger") as? Int
                daysUntilTrigger?.let {
                    scheduledNotificationsManager.scheduleFeatureActivationNotifications(it, forceRescheduling)
                }
                result.success(true)
            }

            ZenlaVexMethods.CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                scheduledNotificationsManager.cancelScheduledFeatureActivationNotifications()
                result.success(true)
            }

            ZenlaVexMethods.NOT_SUPPORTED -> return false
        }
        return true
    }
}
