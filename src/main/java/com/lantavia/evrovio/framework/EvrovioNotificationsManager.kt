/*
 * Builds and shows the app's notifications: the permanent service notification, whose text depends
 * on login state and app mode, the revoked-VPN notification, and a foreground-service notification
 * built from any settings. Posting goes through attemptShowNotificationDependingOnUserPreference,
 * which needs both system permission and the in-memory user flag set by
 * updateNotificationsPermissionByUser. Settings come from string resources plus the app config,
 * and the notifications and tap intents come from shared helpers. Active notifications are queried
 * and cancelled through the lazily fetched system NotificationManager.
 */
package com.lantavia.evrovio.framework

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.AppMode
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.sdk.core.EvroVioForegroundNotification
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.notifications.NotificationsConstants
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationChannel
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent
import com.squareup.moshi.Moshi
import app.config.service.AppConfigService
import app.prefs.PreferencesStore
import resources.AppStrings
import androidx.core.app.NotificationCompat

class EvrovioNotificationsManager(private val context: Context,
                                private val offlineSettingsStoreManager: PreferencesStore,
                                private val appConfigService: AppConfigService,
                                private val moshi: Moshi,
                                private val encryptedSharedPreferencesHelper: EncryptedSharedPreferencesHelper,
                                private val loginService: LoginService) {

    /**
     * Fetched on first use, so construction does not look up the system service.
     */
    private val notificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /** Whether the user allows notifications; true by default until the user disables them,
     * updated through updateNotificationsPermissionByUser */
    private var isNotificationsPermissionEnabledByUser: Boolean = DEFAULT_NOTIFICATION_PERMISSION_STATE

    /**
     * The title is the resource format string with the app name filled in. The id and the
     * protection-status channel are fixed, so every permanent notification posts under the same
     * id.
     */
    private fun createPermanentServiceNotificationSettings(message: String): NotificationSettings {
        val title =
            String.format(
                context.resources.getString(AppStrings.permanentNotificationTitle),
                appConfigService.getAppConfig().appName
            )
        return NotificationSettings(
            id = 10,
            title = title,
            message = message,
            channelSettings = createDefaultNotificationChannelSettings(
                context,
                NotificationChannelType.PROTECTION_STATUS,
                appConfigService.getAppConfig()
            )
        )
    }

    /**
     * Same shape as the permanent settings, but with its own fixed id and the revoked-VPN texts.
     * Only the title takes the app name.
     */
    private fun getDefaultRevokedVpnNotificationSettings(): NotificationSettings {
        val message =
            context.resources.getString(AppStrings.vpnRevokedNotificationMessage)
        val title = String.format(
            context.resources.getString(AppStrings.vpnRevokedNotificationTitle),
            appConfigService.getAppConfig().appName
        )
        return NotificationSettings(
            id = 34,
            title = title,
            message = message,
            channelSettings = createDefaultNotificationChannelSettings(
                context,
                NotificationChannelType.PROTECTION_STATUS,
                appConfigService.getAppConfig()
            )
        )
    }

    private fun resolvePermanentNotificationMessageDependingOnUserState(
        beforeSdkInit: Boolean,
        forceForLoggedInParent: Boolean
    ): String {

        // forceForLoggedInParent overrides both checks below, so it always yields the parent
        // message.
        val isLoggedIn = if (forceForLoggedInParent) {
            true
        } else {
            // Before SDK init, login is inferred from storage: any non-blank value under
            // credentials_key counts as logged in. After init, loginService decides.
            if (beforeSdkInit) {
                val storedCreds =
                    encryptedSharedPreferencesHelper.getStringValueForKey("credentials_key")
                !storedCreds.isNullOrBlank()
            } else {
                loginService.isLoggedIn()
            }
        }
        val isChildMode = if (forceForLoggedInParent) {
            false
        } else {
            offlineSettingsStoreManager.getAppModeSelection() == AppMode.CHILD.value
        }

        DebugLogger.i(
            PLUGIN_TAG,
            "EvrovioNotificationsManager - Resolve permanent notification message for logged in user = $isLoggedIn, child mode= $isChildMode, before SDK init= $beforeSdkInit"
        )

        // Logged-out is checked first. A logged-out user in child mode still gets the logged-out
        // message, which takes the app name as its format argument.
        return if (!isLoggedIn) {
            context.resources.getString(
                AppStrings.permanentNotificationMessageLoggedOut,
                appConfigService.getAppConfig().appName
            )
        } else if (isChildMode) {
            context.resources.getString(AppStrings.permanentNotificationMessageChild)
        } else {
            context.resources.getString(AppStrings.permanentNotificationMessageParent)
        }
    }

    fun areSystemNotificationsEnabled(): Boolean {
        return notificationManager.areNotificationsEnabled()
    }

    /**
     * When shouldUpdateStoredValue is false, the change stays in memory for this instance only and
     * is not written to the preferences store.
     */
    fun updateNotificationsPermissionByUser(
        isEnabled: Boolean,
        shouldUpdateStoredValue: Boolean
    ) {
        isNotificationsPermissionEnabledByUser = isEnabled
        if (shouldUpdateStoredValue) {
            offlineSettingsStoreManager.setUserNotificationsPermissionPreference(isEnabled)
        }
    }

    /**
     * The notification is posted only when the system allows notifications and either the caller
     * bypasses the user flag or the flag is on. A null notification is ignored, and posting uses
     * the passed context rather than the manager's own.
     */
    @SuppressLint("MissingPermission")
    fun attemptShowNotificationDependingOnUserPreference(
        context: Context,
        notification: Notification?,
        notificationId: Int,
        shouldIgnoreNotificationPermissionByUser: Boolean = false
    ) {
        DebugLogger.i(
            PLUGIN_TAG,
            "attemptShowNotificationDependingOnUserPreference " +
                    "shouldIgnoreNotificationPermissionByUser = $shouldIgnoreNotificationPermissionByUser" +
                    ", isNotificationsPermissionEnabledByUser= $isNotificationsPermissionEnabledByUser" +
                    ", notification=$notification"
        )
        if (areSystemNotificationsEnabled()) {
            if (shouldIgnoreNotificationPermissionByUser || isNotificationsPermissionEnabledByUser) {
                notification?.let {
                    NotificationManagerCompat.from(context).notify(notificationId, it)
                }
            }
        }
    }

    fun createRevokedVpnNotificationFromApp(): Pair<Notification, Int>? {
        val notificationSettings = getDefaultRevokedVpnNotificationSettings()
        // The payload carries the settings id as messageType and the current time in milliseconds
        // as messageId. It is serialised to JSON with Moshi and attached to the tap intent.
        val pendingIntentPayload = NotificationPayload(
            id = notificationSettings.id, timestamp = System.currentTimeMillis().toString()
        )
        val pendingIntentPayloadJsonString =
            moshi.adapter(NotificationPayload::class.java).toJson(pendingIntentPayload)
        val pendingIntent: PendingIntent? = createNotificationPendingIntent(
            context,
            notificationSettings.id,
            notificationPayloadJson = pendingIntentPayloadJsonString
        )
        val notification: Notification? = createNotification(
            context,
            notificationSettings.title,
            notificationSettings.message,
            notificationSettings.channelSettings,
            pendingIntent
        )
        // Returns null when createNotification gives null; otherwise returns the notification with
        // the id to post it under.
        return notification?.let { Pair(notification, notificationSettings.id) }
    }

    /**
     * The message is resolved from the user state first, and then the settings are built around
     * it.
     */
    fun getPermanentServiceNotificationSettingsAndPrepareChannel(
        beforeSdkInit: Boolean,
        forceForLoggedInParent: Boolean = false,
        shouldPrepareChannel: Boolean = true,
    ): NotificationSettings? {
        val resolvedMessage = resolvePermanentNotificationMessageDependingOnUserState(
            beforeSdkInit,
            forceForLoggedInParent
        )

        val settings = createPermanentServiceNotificationSettings(resolvedMessage)

        // Creating the channel here means a later post on it has a channel to target. Callers that
        // pass false must make sure the channel already exists.
        if (shouldPrepareChannel) {
            createNotificationChannel(context, settings.channelSettings)
            DebugLogger.d(PLUGIN_TAG, "EvrovioNotificationsManager - Ensured notification channel exists: ${settings.channelSettings.id}")
        }

        return settings
    }

    fun isNotificationActive(notificationId: Int): Boolean {
        // Matches on id alone and ignores the tag, so a notification with any tag and this id
        // counts as active.
        return notificationManager.activeNotifications.firstOrNull { it.id == notificationId }?.notification != null
    }

    fun stopNotification(notificationId: Int) {
        notificationManager.cancel(notificationId)
    }

    fun stopNotificationIfActive(notificationId: Int) {
        // Checks first, so cancel is only sent for a notification that is currently shown.
        if(isNotificationActive(notificationId)) {
            stopNotification(notificationId)
        }
    }

    fun dismissNotificationAndMarkHandled(notificationId: Int) {
        stopNotificationIfActive(notificationId)
        // For id 40, the store records that the password-manager notification was triggered, even
        // if it was not active at the time.
        if (notificationId == 40) {
            offlineSettingsStoreManager.setPasswordManagerNotificationTriggered()
        }
    }

    /**
     * Unlike isNotificationActive, this fetches NotificationManager again and returns the whole
     * StatusBarNotification, or null when none matches.
     */
    fun getActiveNotification(id: Int): StatusBarNotification? {
        return context.getSystemService(NotificationManager::class.java).activeNotifications.find { it.id == id }
    }

    /**
     * Builds an ongoing foreground notification for any given NotificationSettings.
     */
    fun getEvrovioForegroundNotificationForSettings(
        settings: NotificationSettings
    ): EvroVioForegroundNotification {
        // The tap intent always uses id 300, whatever settings.id is. It is attached only when the
        // helper returns one.
        val pendingIntent: PendingIntent? = createNotificationPendingIntent(
            context = context,
            requestCode = 300
        )
        return EvroVioForegroundNotification.Builder(
            notificationId = settings.id,
            channelId = settings.channelSettings.id
        )
            .setContentTitle(settings.title)
            .setContentText(settings.message)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(NotificationsConstants.defaultNotificationResourceId)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(false)
            .setOngoing(true)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .apply { pendingIntent?.let { setContentIntent(it) } }
            .build()
    }

    companion object{
        /**
         * Public, so other code can start from the same default as the user flag.
         */
        const val DEFAULT_NOTIFICATION_PERMISSION_STATE = true
    }
}
