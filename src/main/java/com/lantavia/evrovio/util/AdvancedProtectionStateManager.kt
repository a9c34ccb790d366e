/*
 * Watches the Android advanced protection mode setting and posts a notification when it is on, the
 * user is logged in and a security subscription is active.
 * registerToChangesAndHandleCurrentStateIfNeeded resolves the system manager lazily and reads the
 * current state once. It hands that state to handleStateChange and then registers a callback that
 * keeps currentValue up to date. After that, queryEnabledState answers from currentValue instead
 * of the system. handleStateChange handles both the first read and later callbacks: disabled
 * clears the persisted triggered flag and removes the notification, while enabled runs the checks
 * that may post it.
 */
package com.lantavia.evrovio.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.advancedprotection.AdvancedProtectionManager
import androidx.core.content.ContextCompat
import app.config.service.AppConfigService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.util.notifications.createDismissNotificationPendingIntent
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent
import com.squareup.moshi.Moshi
import app.prefs.PreferencesStore
import resources.AppStrings
import tracking.AdvancedProtectionTrackingHelper
import android.app.Notification
import android.app.NotificationManager

/**
 * The PreferencesStore holds the persisted "notification triggered" flag. Inside this class only
 * markAdvancedProtectionNotificationAsTriggered sets it and only the disabled path of
 * handleStateChange clears it.
 */
class AdvancedProtectionStateManager(
    private val context: Context,
    private val appConfigService: AppConfigService,
    private val subscriptionsService: SubscriptionsService,
    private val moshi: Moshi,
    private val offlineSettingsStoreManager: PreferencesStore,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val advancedProtectionTrackingHelper: AdvancedProtectionTrackingHelper
) {

    /**
     * Stays null until getAdvancedProtectionManager resolves it. It stays null below BAKLAVA or
     * when the system returns no service, and every caller then falls back to false or skips.
     */
    @Volatile
    private var advancedProtectionManager: AdvancedProtectionManager? = null

    /**
     * Null until the first registration read. After that it is written by the registration path
     * and by the callback, which compares against it to ignore reports of an unchanged state.
     */
    @Volatile
    private var currentValue: Boolean? = null

    /**
     * Non-null only after registration finished. It blocks a second registration and tells
     * queryEnabledState to trust currentValue.
     */
    @Volatile
    private var registeredCallback: AdvancedProtectionManager.Callback? = null

    /**
     * True when SDK_INT is at least MIN_SDK_WITH_AAPM_RESTRICTIONS, checked apart from the BAKLAVA
     * gates used elsewhere. At level 36, which is BAKLAVA, the mode can be queried but this
     * returns false.
     */
    fun areAdvancedProtectionModeRestrictionsApplicable(): Boolean {
        return Build.VERSION.SDK_INT >= MIN_SDK_WITH_AAPM_RESTRICTIONS
    }

    /**
     * Returns false instead of throwing when the API level, the permission or the service is
     * missing, so false means "not enabled or not known". Once the callback is registered, the
     * answer is the cached currentValue.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentEnabledState(): Boolean {
        if (Build.VERSION.SDK_INT < 36) {
            DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager skip query as API level is too low")
            return false
        }

        if (!hasAdvancedProtectionPermission(context)) {
            return false
        }

        // Uses the cached manager, or else resolves and caches it. If both give null, the elvis
        // chain returns false.
        val advancedProtectionManager = advancedProtectionManager ?: getAdvancedProtectionManager() ?: return false
        return queryEnabledState(advancedProtectionManager).also {
            DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager retrieved current value: $it")
        }
    }

    /**
     * Keeps further enabled-state notifications from being posted until a disabled state resets
     * the flag. This holds across callbacks and new instances because the flag lives in the
     * preferences store.
     */
    fun markAdvancedProtectionNotificationAsTriggered() {
        DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager: markAdvancedProtectionNotificationAsTriggered")
        offlineSettingsStoreManager.setAdvancedProtectionNotificationTriggered()
    }

    /**
     * Can be called again safely. The guards run in order: API level, security module, existing
     * registration, permission, service. Any exception is logged and swallowed, and
     * registeredCallback then stays null, so a later call tries again.
     */
    @SuppressLint("MissingPermission")
    fun registerToChangesAndHandleCurrentStateIfNeeded() {
        try {
            if (Build.VERSION.SDK_INT < 36) {
                DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager skip registration as API level is too low")
                return
            }

            if (!hasSecurityModule()) {
                DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager skip registration as config features are not impacted by setting")
                return
            }

            if (registeredCallback != null) {
                DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager skip registration as previously performed")
                return
            }

            if (!hasAdvancedProtectionPermission(context)) {
                DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager skip registration as required permission is not granted")
                return
            }

            val advancedProtectionManager = advancedProtectionManager ?: getAdvancedProtectionManager() ?: run {
                DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager skip registration as advancedProtectionManager couldn't be resolved")
                return
            }

            // The state is read and handled before the callback exists, so registeredCallback is
            // still null and queryEnabledState asks the system. Saving the result in currentValue
            // first lets the callback drop a report that matches it.
            queryEnabledState(advancedProtectionManager).also { currentState ->
                currentValue = currentState
                handleStateChange(enabled = currentState)
            }

            // handleStateChange catches its own errors, so a failure while handling the first
            // state does not stop registration.
            registerCallback(advancedProtectionManager)
            DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager registered to changes")
        } catch (e: Exception) {
            DebugLogger.e(PLUGIN_TAG, "AdvancedProtectionStateManager - registerToChangesAndHandleCurrentState error $e")
        }
    }

    /**
     * Fetches the system service once and caches it in the field. Below BAKLAVA it stores null, so
     * each call checks again and again returns null.
     */
    private fun getAdvancedProtectionManager(): AdvancedProtectionManager? {
        if (advancedProtectionManager == null) {
            advancedProtectionManager = if (Build.VERSION.SDK_INT >= 36) {
                context.getSystemService(AdvancedProtectionManager::class.java)
            } else null
        }

        return advancedProtectionManager
    }

    // Once the callback is registered, the value it keeps up to date is used instead of querying the system
    private fun queryEnabledState(advancedProtectionManager: AdvancedProtectionManager): Boolean {
        // A SecurityException from the read is logged and turned into false, so callers never see
        // it. takeIf drops a stale currentValue while no callback is registered. For example, with
        // currentValue=true and registeredCallback=null, the system is read.
        return try {
            currentValue?.takeIf { registeredCallback != null }
                ?: advancedProtectionManager.isAdvancedProtectionEnabled
        } catch (e: SecurityException) {
            DebugLogger.e(PLUGIN_TAG, e.message ?: EMPTY_STRING, e)
            false
        }
    }

    private fun registerCallback(advancedProtectionManager: AdvancedProtectionManager) {
        // Runs on the main executor. Only a value that differs from currentValue updates the cache
        // and calls handleStateChange, so repeated reports of the same state do nothing.
        val callback = AdvancedProtectionManager.Callback { enabled ->
            if (enabled != currentValue) {
                DebugLogger.d(PLUGIN_TAG, "AdvancedProtectionStateManager handleStateChange: new state: $enabled")
                currentValue = enabled
                handleStateChange(enabled)
            }
        }

        advancedProtectionManager.registerAdvancedProtectionCallback(
            context.mainExecutor,
            callback
        )

        // Set only after the system registration call returns. If that call throws, the field
        // stays null and the outer catch logs the error.
        this.registeredCallback = callback
    }

    /**
     * Checks the security module again because the app config is read fresh on every change.
     * Resetting the flag when disabled lets the next enable post the notification again.
     */
    private fun handleStateChange(enabled: Boolean) {
        try {
            if (!hasSecurityModule()) {
                DebugLogger.d(
                    PLUGIN_TAG,
                    "onAdvancedProtectionStateChanged - skip handling as app config partner modules doesn't contain security."
                )
                return
            }

            if (!enabled) {
                DebugLogger.d(
                    PLUGIN_TAG,
                    "onAdvancedProtectionStateChanged - state changed to disabled: will reset notification flag and attempt dismiss notification"
                )
                offlineSettingsStoreManager.resetAdvancedProtectionNotificationTriggered()
                // Uses the same notification id that triggerModeEnabledNotification posts with, so
                // it removes that notification if it is showing.
                evrovioNotificationsManager.stopNotificationIfActive(53)
                return
            }

            DebugLogger.d(
                PLUGIN_TAG,
                "onAdvancedProtectionStateChanged - state changed to enabled: will attempt show notification"
            )

            attemptShowNotificationForEnabledStateIfNeeded()
        } catch (e: Exception) {
            DebugLogger.e(PLUGIN_TAG, "onAdvancedProtectionStateChanged - handleStateChange error $e")
        }
    }

    /**
     * Checks run in order: persisted flag, login, then the subscription list. The notification is
     * posted only when SubscriptionUtils reports an active "bms" subscription for the configured
     * partnerId. An empty list and any error skip without notifying.
     */
    private fun attemptShowNotificationForEnabledStateIfNeeded() {
        if (offlineSettingsStoreManager.isAdvancedProtectionNotificationTriggered()) {
            DebugLogger.d(
                PLUGIN_TAG,
                "attemptShowNotificationForEnabledStateIfNeeded - notification has been triggered before without further reset - will skip handling"
            )
            return
        }

        if (!LoginService.isLoggedIn()) {
            DebugLogger.d(
                PLUGIN_TAG,
                "attemptShowNotificationForEnabledStateIfNeeded - user is not logged in - will skip handling"
            )
            return
        }

        // The outer try covers errors thrown when the subscription request is made. The inner try
        // covers errors raised inside onSubscriptionsList, each with its own log message.
        try {
            subscriptionsService.listParsedSubscriptions(
                onResult = { subscriptions ->
                    try {
                        if (subscriptions.isEmpty()) {
                            DebugLogger.d(
                                PLUGIN_TAG,
                                "attemptShowNotificationForEnabledStateIfNeeded - subscriptions list is empty"
                            )

                            return@listParsedSubscriptions
                        }

                        // partnerId comes from the app config at the moment the list arrives, not
                        // from when the request was made.
                        val isSecuritySubscriptionActive = SubscriptionUtils.checkIsSubscriptionActive(
                            subscriptionType = "bms",
                            activeSubscriptions = subscriptions,
                            partnerId = appConfigService.getAppConfig().partnerId,
                            availableBehaviors = false
                        )

                        if (isSecuritySubscriptionActive) {
                            DebugLogger.d(
                                PLUGIN_TAG,
                                "attemptShowNotificationForEnabledStateIfNeeded - user has security features available - will trigger notification"
                            )

                            triggerModeEnabledNotification()
                        } else {
                            DebugLogger.d(
                                PLUGIN_TAG,
                                "attemptShowNotificationForEnabledStateIfNeeded - security subscription is not active will skip handling"
                            )
                        }
                    } catch (subscriptionsException: Exception) {
                        DebugLogger.e(
                            PLUGIN_TAG,
                            "attemptShowNotificationForEnabledStateIfNeeded - error handling subscriptions $subscriptionsException"
                        )
                    }
                }
            )
        } catch (e: Exception) {
            DebugLogger.e(
                PLUGIN_TAG,
                "attemptShowNotificationForEnabledStateIfNeeded - error $e"
            )
        }
    }

    /**
     * Below BAKLAVA it returns false without asking the system. Otherwise it checks the permission
     * by its string name through ContextCompat.
     */
    private fun hasAdvancedProtectionPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 36) {
            return false
        }

        return ContextCompat.checkSelfPermission(
            context,
            "android.permission.QUERY_ADVANCED_PROTECTION_MODE"
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A null partnerModules list counts as false because of the == true comparison.
     */
    private fun hasSecurityModule(): Boolean {
        return appConfigService.getAppConfig().partnerModules?.contains("security") == true
    }

    /**
     * The payload carries the notification id and the current time as a string. Moshi serializes
     * it into the tap intent, and a separate delete intent handles dismissal. The channel is high
     * priority and its name is the app name. This method does not set the triggered flag.
     * trackNotificationShown runs after the show attempt without checking how that attempt turned
     * out.
     */
    private fun triggerModeEnabledNotification() {
        val payload = NotificationPayload(
            id = 53,
            timestamp = System.currentTimeMillis().toString()
        )

        val encodedPayload = moshi.adapter(NotificationPayload::class.java).toJson(payload)
        val pendingIntent = createNotificationPendingIntent(
            context = context,
            requestCode = 53,
            notificationPayloadJson = encodedPayload
        )
        val deleteIntent = createDismissNotificationPendingIntent(
            context = context,
            notificationId = 53,
            requestCode = 601
        )

        val channelSettings = createDefaultNotificationChannelSettings(
            context = context,
            type = NotificationChannelType.HIGH_PRIORITY,
            appConfig = appConfigService.getAppConfig()
        )

        val notification = createNotification(
            context = context,
            notificationTitle = appConfigService.getAppConfig().appName,
            notificationMessage = context.getString(AppStrings.ANDP_ADVANCED_PROTECTION_ENABLED_NOTIFICATION_MESSAGE),
            channelSettings = channelSettings,
            pendingIntent = pendingIntent,
            deletePendingIntent = deleteIntent,
            channelImportance = NotificationManager.IMPORTANCE_MAX,
            visibility = Notification.VISIBILITY_PUBLIC
        )

        DebugLogger.d(
            PLUGIN_TAG,
            "triggerModeEnabledNotification - notification triggered"
        )

        evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
            context,
            notification,
            53
        )

        advancedProtectionTrackingHelper.trackNotificationShown()
    }

    companion object {
        /**
         * Used only by areAdvancedProtectionModeRestrictionsApplicable.
         */
        private const val MIN_SDK_WITH_AAPM_RESTRICTIONS = 37
    }
}
