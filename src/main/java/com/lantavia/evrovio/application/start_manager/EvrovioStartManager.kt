/*
 * Declares the start-up steps an implementation must provide: cleaning stale and deprecated
 * settings, restoring saved feature settings, initialising SDKs offline and registering
 * notification receivers, some of which may throw InterruptedException or JSONException.
 */
package com.lantavia.evrovio.application.start_manager

import android.content.Context

import org.json.JSONException

internal interface EvrovioStartManager {

    fun cleanupLastAppStartStaleData()

    @Throws(InterruptedException::class)
    fun restoreLastAppStartFeaturesSettings()

    fun cleanupDeprecatedFeatureSettingsAsync()

    fun initialiseKarmaSdkOffline()

    @Throws(InterruptedException::class)
    fun initialiseSdkOffline()

    fun registerPushNotificationReceiverOffline(context: Context)

    fun registerScheduledNotificationReceiverOffline(context: Context)

    @Throws(JSONException::class)
    fun registerExtraPushNotificationsOffline()
}
