/*
 * Decides whether to post one-time system notifications for the password manager, web protection
 * and the DIP update, and posts each at most once. Each public entry point first runs synchronous
 * guard checks: notification permission, a stored triggered flag, child app mode, configured
 * modules and login. For the subscription-dependent cases it then asks SubscriptionsService for
 * parsed subscriptions and finishes inside that callback. Posting serializes a NotificationPayload
 * with Moshi into a pending intent, uses the high-priority channel and hands the notification to
 * EvrovioNotificationsManager. Afterwards it writes a triggered flag to PreferencesStore, so later
 * calls stop early.
 */
package notifications

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import app.config.service.AppConfigService
import app.dataflow.DataFlowManager
import app.prefs.PreferencesStore
import res.AppBools
import resources.AppStrings
import com.lantavia.evrovio.datasource.services.commands.DefaultAppSettingsService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.configs.notifications.NotificationChannelType
import com.lantavia.evrovio.model.configs.notifications.createDefaultNotificationChannelSettings
import com.lantavia.evrovio.model.default_app_settings.DefaultAppSettings
import com.lantavia.evrovio.model.default_app_settings.EngagementCardType
import com.lantavia.evrovio.model.default_app_settings.ModuleType
import com.lantavia.evrovio.model.default_app_settings.StateType
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.AppMode
import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SubscriptionUtils
import com.lantavia.evrovio.util.notifications.createNotification
import com.lantavia.evrovio.util.notifications.createNotificationPendingIntent
import com.lantavia.evrovio.util.resolveAppNameByPackage
import notifications4.NotificationEmitter
import com.squareup.moshi.Moshi
import android.app.Notification

/**
 * The class keeps no state of its own. Every "already shown" decision comes from the flags held by
 * settingsStoreManager, so clearing those flags re-enables the notifications.
 */
internal class EngagementNotifier(
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val defaultAppSettingsService: DefaultAppSettingsService,
    private val subscriptionsService: SubscriptionsService,
    private val appConfigService: AppConfigService,
    private val settingsStoreManager: PreferencesStore,
    private val inAppNotificationsManager: NotificationEmitter,
    private val dataFlowManager: DataFlowManager,
    private val moshi: Moshi,
) {

    /**
     * Only reaches the password manager path, and only through the default app settings'
     * engagement cards. It stops at once when system notifications are off.
     */
    fun notifyForEngagement(context: Context) {
        if (!areNotificationsEnabled()) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyForEngagement - notifications disabled")
            return
        }

        DebugLogger.d(PLUGIN_TAG, "attemptNotifyForEngagement - get default app settings")
        // The remaining work runs in the service callback, so this method returns before anything
        // is shown. A null settings result is handled in handleEngagementCards.
        defaultAppSettingsService.getDefaultAppSettings { defaultAppSettings ->
            handleEngagementCards(context, defaultAppSettings)
        }
    }

    /**
     * notifyForEngagement and attemptNotifyNewFentaRel return early when this is false.
     * notifyUpdateToDip skips only the system notification and still emits its in-app payload.
     */
    private fun areNotificationsEnabled(): Boolean {
        return evrovioNotificationsManager.areSystemNotificationsEnabled()
    }

    /**
     * Compares against the running device's API level. It gates the password manager notification
     * to Android O and later.
     */
    private fun isSdkAtLeast(sdkVersion: Int): Boolean {
        return Build.VERSION.SDK_INT >= sdkVersion
    }

    /**
     * Delegates to AppConfigService.isKnownAppId. It is used with "securepass" before offering the
     * password manager notification.
     */
    private fun isAppPresent(appId: String): Boolean {
        return appConfigService.isKnownAppId(appId)
    }

    private fun isSubscriptionActive(
        appId: String,
        subscriptions: List<Subscription>,
        context: Context,
        matchList: Boolean
    ): Boolean {
        // The partner id is read fresh from the current app config on every call and passed to
        // SubscriptionUtils together with matchList. matchList is true for "securepass" and
        // "dataprivacy" and false for "bms".
        val partnerId = appConfigService.getAppConfig().partnerId
        return SubscriptionUtils.checkIsSubscriptionActive(
            subscriptionType = appId,
            activeSubscriptions = subscriptions,
            partnerId = partnerId,
            availableBehaviors = matchList
        )
    }

    private fun isUserLoggedIn(): Boolean {
        return LoginService.isLoggedIn()
    }

    /**
     * These three flags are each read by one guard and set only after the matching notification
     * path has posted.
     */
    private fun isPasswordManagerNotificationTriggered(): Boolean {
        return settingsStoreManager.isPasswordManagerNotificationTriggered()
    }

    private fun isFentaRelNotificationEnabled(context: Context): Boolean {
        return context.resources.getBoolean(AppBools.fentaRelNotificationEnabled)
    }

    private fun isFentaRelNotificationTriggered(): Boolean {
        return settingsStoreManager.isFentaRelNotificationTriggered()
    }

    /**
     * A null partnerModules list counts as unsupported, so a config without a module list blocks
     * every module-gated notification.
     */
    private fun isModuleSupported(module: String): Boolean {
        return appConfigService.getAppConfig().partnerModules?.contains(module) ?: false
    }

    private fun isUpdateToDipNotificationTriggered(): Boolean {
        return settingsStoreManager.isDipUpdateNotificationTriggered()
    }

    /**
     * The first failing check logs its reason and returns false, so one call logs at most one
     * reason. Local checks (stored flag, mode, config, API level) run before the login check.
     */
    private fun checkPasswordManagerPrerequisites(): Boolean {
        if (isPasswordManagerNotificationTriggered()) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - notification already triggered")
            return false
        }

        // Child app mode suppresses the notification. The stored selection is compared with
        // AppMode.CHILD.value.
        if (settingsStoreManager.getAppModeSelection() == AppMode.CHILD.value) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - user has selected child app mode")
            return false
        }
        // Both the known app ids and the partner module list must contain "securepass"; either one
        // alone returns false.
        if (!isAppPresent("securepass")) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - securepass not main appId or present in additional appIds")
            return false
        }
        if (!isModuleSupported("securepass")) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - module not supported by app")
            return false
        }

        if (!isSdkAtLeast(Build.VERSION_CODES.O)) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - feature does not support current Android SDK")
            return false
        }

        if (!isUserLoggedIn()) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - user is not authenticated")
            return false
        }

        return true
    }

    /**
     * Runs inside the subscriptions callback. An empty list is treated as "not active" and posts
     * nothing, without consulting SubscriptionUtils.
     */
    @SuppressLint("MissingPermission")
    private fun handleSecurePassSubscriptions(context: Context, subscriptions: List<Subscription>) {
        if (subscriptions.isEmpty()) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewPasswordManager - subscriptions list is empty")
            return
        }

        // Only "securepass" is checked here, with matchList set to true.
        val isSubscriptionActive = isSubscriptionActive(
            appId = "securepass",
            subscriptions = subscriptions,
            context = context,
            matchList = true
        )
        if (isSubscriptionActive) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewPasswordManager - subscription is active")
            showPasswordManagerNotification(context)
        } else {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewPasswordManager - subscription is not active")
        }
    }

    /**
     * Builds and posts the password manager notification. It then records it as triggered, so
     * checkPasswordManagerPrerequisites rejects every later attempt.
     */
    private fun showPasswordManagerNotification(context: Context) {
        // The number 40 serves as the payload type, the pending-intent argument and the value
        // passed when showing. messageId is the current epoch milliseconds as a string, so each
        // call gets a new one.
        val payload = NotificationPayload(
            id = 40,
            timestamp = System.currentTimeMillis().toString()
        )

        // The payload travels as Moshi JSON alongside the same type number into
        // createNotificationPendingIntent.
        val notificationIntent = createNotificationPendingIntent(
            context,
            40,
            moshi.adapter(NotificationPayload::class.java).toJson(payload)
        )
        val appConfig = appConfigService.getAppConfig()
        // All three notifications use the high-priority channel built from the current app config.
        val channelSettings = createDefaultNotificationChannelSettings(
            context = context,
            type = NotificationChannelType.HIGH_PRIORITY,
            appConfig = appConfig
        )

        val passwordManagerTitle = context.getString(AppStrings.passwordManagerTitle)
        val passwordManagerText = context.getString(AppStrings.passwordManagerText)
        val notification = createNotification(
            context = context,
            notificationTitle = passwordManagerTitle,
            notificationMessage = passwordManagerText,
            channelSettings = channelSettings,
            pendingIntent = notificationIntent,
            defaults = 5,
            visibility = Notification.VISIBILITY_PUBLIC,
        )

        DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewPasswordManager - notification triggered")
        // Whether the notification actually appears depends on user preferences inside
        // EvrovioNotificationsManager. The flag below is set regardless, so a suppressed
        // notification is not retried.
        evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
            context,
            notification,
            40
        )
        settingsStoreManager.setPasswordManagerNotificationTriggered()
    }

    @SuppressLint("MissingPermission")
    fun attemptNotifyNewPasswordManager(context: Context) {
        if (!checkPasswordManagerPrerequisites()) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewPasswordManager - prerequisites check failed")
            return
        }

        subscriptionsService.listParsedSubscriptions { subscriptions ->
            handleSecurePassSubscriptions(context, subscriptions)
        }
    }

    @SuppressLint("MissingPermission")
    fun attemptNotifyNewFentaRel(context: Context) {
        if (!areNotificationsEnabled()) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewFentaRel - notifications disabled")
            return
        }

        // The switch is a boolean resource, so it is fixed by the build's resources rather than
        // read from preferences.
        if (!isFentaRelNotificationEnabled(context)) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewFentaRel - new web protection notification disabled")
            return
        }
        if (isFentaRelNotificationTriggered()) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewFentaRel - notification already triggered")
            return
        }
        // Child mode is checked last here, after the stored flag, in contrast to the password
        // manager chain.
        if (settingsStoreManager.getAppModeSelection() == AppMode.CHILD.value) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewFentaRel - app mode is child")
            return
        }

        // Uses type 39 in the payload, the pending intent and the show call, following the same
        // pattern as the password manager path with 40.
        val payload = NotificationPayload(
            id = 39,
            timestamp = System.currentTimeMillis().toString()
        )

        val notificationIntent = createNotificationPendingIntent(
            context,
            39,
            moshi.adapter(NotificationPayload::class.java).toJson(payload)
        )
        val appConfig = appConfigService.getAppConfig()
        val channelSettings = createDefaultNotificationChannelSettings(
            context = context,
            type = NotificationChannelType.HIGH_PRIORITY,
            appConfig = appConfig
        )

        // The title is a format string filled with the app's own label, resolved from
        // context.packageName.
        val title = context.getString(
            AppStrings.fentaRelTitle,
            resolveAppNameByPackage(context, context.packageName)
        )
        val text = context.getString(AppStrings.fentaRelText)
        val notification = createNotification(
            context = context,
            notificationTitle = title,
            notificationMessage = text,
            channelSettings = channelSettings,
            pendingIntent = notificationIntent,
            defaults = 5,
            visibility = Notification.VISIBILITY_PUBLIC,
        )

        DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewFentaRel - notification triggered")
        evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
            context,
            notification,
            39
        )
        // Set after posting, so the triggered check above returns early on every later call.
        settingsStoreManager.setFentaRelNotificationTriggered()
    }

    @SuppressLint("MissingPermission")
    fun attemptNotifyUpdateToDip(context: Context) {
        if (!checkDipPrerequisites()) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - prerequisites check failed")
            return
        }

        subscriptionsService.listParsedSubscriptionsWithRetry { subscriptions ->
            handleDipSubscriptions(context, subscriptions)
        }
    }

    /**
     * Same shape as checkPasswordManagerPrerequisites but without the app id and API-level checks.
     * Both "acc_privacy" and "dwm" must be in partnerModules.
     */
    private fun checkDipPrerequisites(): Boolean {
        if (isUpdateToDipNotificationTriggered()) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForUpdateToDIPNotification - notification already triggered")
            return false
        }

        if (settingsStoreManager.getAppModeSelection() == AppMode.CHILD.value) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForUpdateToDIPNotification - user has selected child app mode")
            return false
        }

        if (!isModuleSupported("acc_privacy")) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForUpdateToDIPNotification - module not supported by app")
            return false
        }

        // Both module checks log the same text, so the log alone does not show which module was
        // missing.
        if (!isModuleSupported("dwm")) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForUpdateToDIPNotification - module not supported by app")
            return false
        }

        if (!isUserLoggedIn()) {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForUpdateToDIPNotification - user is not authenticated")
            return false
        }

        return true
    }

    private fun handleDipSubscriptions(
        context: Context,
        subscriptions: List<Subscription>
    ) {
        // An empty list ends here without setting the triggered flag, so a later call tries again.
        if (subscriptions.isEmpty()) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - subscriptions list is empty")
            return
        }

        // Both subscriptions must be active: "bms" is checked with matchList false and
        // "dataprivacy" with true. For example, an active "bms" without an active "dataprivacy"
        // only logs "not active", leaving the flag unset.
        val isBMSSubscriptionActive = isSubscriptionActive(
            appId = "bms",
            subscriptions = subscriptions,
            context = context,
            matchList = false
        )
        val isDataPrivacySubscriptionActive = isSubscriptionActive(
            appId = "dataprivacy",
            subscriptions = subscriptions,
            context = context,
            matchList = true
        )

        if (isBMSSubscriptionActive && isDataPrivacySubscriptionActive) {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - subscription is active")
            notifyUpdateToDip(context)
        } else {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - subscription is not active")
        }
    }

    /**
     * Unlike the other two paths, the DIP update still emits an in-app payload and marks itself
     * triggered when system notifications are off. Only the system notification is skipped.
     */
    private fun notifyUpdateToDip(context: Context) {
        val payload = NotificationPayload(
            id = 48,
            timestamp = System.currentTimeMillis().toString()
        )

        // Permission is checked here rather than in checkDipPrerequisites, so a user without the
        // permission still reaches the in-app emission below.
        if (areNotificationsEnabled()) {
            val notificationIntent = createNotificationPendingIntent(
                context,
                48,
                moshi.adapter(NotificationPayload::class.java).toJson(payload)
            )
            val appConfig = appConfigService.getAppConfig()
            val channelSettings = createDefaultNotificationChannelSettings(
                context = context,
                type = NotificationChannelType.HIGH_PRIORITY,
                appConfig = appConfig
            )

            val contentTitle = context.getString(AppStrings.dipUpdateTitle)
            val contentText = context.getString(AppStrings.dipUpdateText)
            val notification = createNotification(
                context = context,
                notificationTitle = contentTitle,
                notificationMessage = contentText,
                channelSettings = channelSettings,
                pendingIntent = notificationIntent,
                defaults = 5,
                visibility = Notification.VISIBILITY_PUBLIC,
            )

            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - notification triggered")
            evrovioNotificationsManager.attemptShowNotificationDependingOnUserPreference(
                context,
                notification,
                48
            )
        } else {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - skip notification as system notification permission is not granted")
        }

        // Emits the same payload, type 48 with the same messageId, through the in-app emitter,
        // with dataFlowManager::onEventReceived as the receiver.
        inAppNotificationsManager.emitPayload(payload, dataFlowManager::onEventReceived)
        // Set unconditionally at the end, so one successful pass through handleDipSubscriptions
        // ends all later attempts.
        settingsStoreManager.setDipUpdateNotificationTriggered()
    }

    // Shows the password manager notification when a "what's new" card announces a new SecurePass module
    private fun handleEngagementCards(context: Context, defaultAppSettings: DefaultAppSettings?) {
        // A null settings object or a null card list ends processing without logging.
        val engagementCards = defaultAppSettings?.engagementCards ?: return

        // Only SECURE_PASS_WHATS_NEW cards that have a SECURE_PASS filter in state NEW count, and
        // null filters count as no match. Each matching card makes its own call to
        // attemptNotifyNewPasswordManager.
        engagementCards.forEach { card ->
            if (card.cardType == EngagementCardType.SECURE_PASS_WHATS_NEW) {
                val filters = card.moduleFilters
                val needsNotification = filters?.any { filter ->
                    filter.module == ModuleType.SECURE_PASS && filter.state == StateType.NEW
                } ?: false

                if (needsNotification) {
                    attemptNotifyNewPasswordManager(context)
                }
            }
        }
    }
}
