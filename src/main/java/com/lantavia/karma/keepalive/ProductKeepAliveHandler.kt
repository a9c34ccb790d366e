/*
 * Builds and sends the product keep-alive analytics event. A periodic task fires the daily action;
 * the receiver asks canTrackKeepAlive, then calls trackProductKeepAlive, which emits one event per
 * app id through trackKeepAliveEvent. Each event stores its send time in SettingsManager, and that
 * time is what the 20-hour throttle checks. Product extras live only in memory, while integrator
 * extras are also persisted so they survive a restart.
 */
package com.lantavia.karma.keepalive

import android.content.Context
import com.bd.android.connect.subscriptions.SubscriptionService
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.lantavia.karma.Configuration
import com.lantavia.karma.http.request.getSubscriptionLevel
import com.lantavia.karma.http.request.getSubscriptionType
import com.lantavia.karma.managers.SettingsManager
import analytics.AnalyticsEvent
import app.events2.EventsManager
import time.Clock
import connect.login.ConnectLoginManager
import connect.login.ConnectSessionState
import org.json.JSONException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal object ProductKeepAliveHandler {

    private const val TAG = "ProductKeepAliveHandler"

    const val EVENT_PRODUCT_KEEP_ALIVE = "bd_product_keep_alive"

    const val ACTION_DAILY_KEEP_ALIVE = "com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM"
    /**
     * Passed as the task id to schedulePeriodicTask.
     */
    private const val KEEP_ALIVE_REQ_CODE = 112

    private const val FIELD_IS_ROOT = "is_root"
    const val FIELD_APP_ID = "app_id"

    private const val FIELD_SUBSCRIPTION_FEATURES = "features"
    private const val FIELD_ORGANIZATION_NAME = "organization_name"
    private const val FIELD_PROVIDER_ID = "provider_id"
    const val FIELD_INSTALLED_SERVICES = "installed_services"
    private const val FIELD_COMMERCIAL_ID = "commercial_id"
    private const val FIELD_ADVANCED_PROTECTION_MODE_STATE = "advanced_protection_mode_state"

    // minimum time between two keep alive events
    private const val MIN_KEEP_ALIVE_INTERVAL_HOURS = 20L

    // extra data set by the product, added to each keep alive event
    private var extraData: KeepAliveExtraData? = null

    // extra data set by integrators, also persisted in settings
    private var integratorExtraData: KeepAliveExtraData? = null

    /**
     * Gives the main sensor name. It falls back to the configured default sensor name when the
     * login manager has not been initialized.
     */
    private fun getMainFullAppId(): String {
        // use the login manager's app id only if it has been initialized
        return if (ConnectLoginManager.isInitialized()) {
            ConnectLoginManager.getInstance().appId
        } else {
            Configuration.defaultSensorName
        }
    }

    /**
     * Later writes overwrite earlier ones, so integrator extras win over product extras, and both
     * can replace is_root, sensor_name or the protection mode state. Because this runs after
     * fillExtra, it also overwrites any key that fillExtra set.
     */
    private fun addCommonDataTo(context: Context, karmaExtra: MutableMap<String, Any>, sensorName: String) {
        karmaExtra[FIELD_IS_ROOT] = BDUtils.isRooted().toString()
        karmaExtra["sensor_name"] = sensorName
        karmaExtra[FIELD_ADVANCED_PROTECTION_MODE_STATE] = BDUtils.isAdvancedProtectionEnabled(context).name

        // Every product value is converted with toString before it is stored.
        extraData?.extraData?.forEach { entry ->
            karmaExtra[entry.key] = entry.value.toString()
        }

        integratorExtraFieldsForTrack().forEach { entry ->
            karmaExtra[entry.key] = entry.value
        }
    }

    /**
     * Adds nothing unless appId is one of the subscription app ids. An empty commercial id or an
     * empty feature list is left out, and features ["a","b"] become "a,b". subscription_type is
     * always added.
     */
    private fun attachSubscriptionInfo(karmaExtra: MutableMap<String, Any>,
                                       subscriptionManager: SubscriptionService,
                                       appId: String) {
        if (!subscriptionManager.getAppIds().contains(appId)) {
            return
        }
        val subscriptionType = getSubscriptionType(subscriptionManager.getSubscriptionPlanId(appId),
                subscriptionManager.getSubscriptionLevelId(appId))
        val subscriptionLevel = getSubscriptionLevel(subscriptionManager, appId)
        val bundleId = subscriptionManager.getBundleId(appId)
        val commercialId = subscriptionManager.getCommercialId(appId).let {
            if (it.isNotNullOrEmpty()) {
                it
            } else {
                null
            }
        }
        val features = subscriptionManager.getFeatures(appId).let {
            if (it.isNullOrEmpty()) {
                null
            } else {
                it.joinToString(",")
            }
        }

        if (commercialId != null) {
            karmaExtra[FIELD_COMMERCIAL_ID] = commercialId
        }

        if (features != null) {
            karmaExtra[FIELD_SUBSCRIPTION_FEATURES] = features
        }

        karmaExtra["subscription_type"] = subscriptionType

        if (subscriptionLevel != null) {
            karmaExtra["subscription_level"] = subscriptionLevel
        }

        if (bundleId != null) {
            karmaExtra["bundle_id"] = bundleId
        }
    }

    /**
     * In-memory integrator extras take precedence. If they are null, the copy persisted in
     * settings is used, and failing that an empty map.
     */
    private fun integratorExtraFieldsForTrack(): Map<String, String> {
        return integratorExtraData?.extraData?.mapValues {
            it.value.toString()
        } ?: SettingsManager.getIntegratorKeepAliveExtraData() ?: emptyMap()
    }

    private inline fun trackKeepAliveEvent(
            context: Context,
            sensorName: String,
            fillExtra: (MutableMap<String, Any>) -> Unit = {}
    ) {
        // ConcurrentHashMap rejects null keys and values, which is why every optional field below
        // is added only after a null check.
        val karmaExtra = ConcurrentHashMap<String, Any>().apply {
            fillExtra(this)
            addCommonDataTo(context, this, sensorName)
        }

        EventsManager.instance.trackEvent(AnalyticsEvent(EVENT_PRODUCT_KEEP_ALIVE, karmaExtra))
        // The time is set after every event. When several app ids are tracked in one run, the last
        // event's time is the one stored.
        SettingsManager.lastKeepAliveTime = Clock.now()
    }

    fun canTrackKeepAlive(): Boolean {
        val diffTimeMillis = Clock.now() - SettingsManager.lastKeepAliveTime
        // abs lets a large gap in either direction pass. For example, a stored time 21 hours in
        // the future is accepted. A gap of 19 hours (1140 minutes) is below the 72,000,000 ms
        // threshold, so the call returns false.
        val minElapsedTimeValid = abs(diffTimeMillis) >= TimeUnit.HOURS.toMillis(MIN_KEEP_ALIVE_INTERVAL_HOURS)
        if (!minElapsedTimeValid) {
            val diffMinutes = (diffTimeMillis / 1000) / 60
            val logMsg = "Skipping keep alive - last sent $diffMinutes minutes ago"
            BDUtils.logDebugDebug(TAG, logMsg)
            SharedUtils.getCrashReporter()?.log(logMsg)
        }
        return minElapsedTimeValid
    }

    fun scheduleKeepAliveRequest(context: Context) {
        // Period arguments are given in seconds: 24 hours is 86400 and 4 hours is 14400.
        BDTaskScheduler.getInstance(context)
                .schedulePeriodicTask(KEEP_ALIVE_REQ_CODE,
                        ACTION_DAILY_KEEP_ALIVE,
                        null,
                        TimeUnit.HOURS.toSeconds(24),
                        TimeUnit.HOURS.toSeconds(4),
                        true,
                        false)
    }

    /**
     * Held in memory only. Passing null or nothing clears it.
     */
    fun setExtraData(extra: KeepAliveExtraData? = null) {
        extraData = extra
    }

    /**
     * Sets the in-memory copy and also persists the map. A null extra stores null.
     */
    @Throws(JSONException::class)
    fun setIntegratorExtraData(extra: KeepAliveExtraData?) {
        integratorExtraData = extra
        SettingsManager.setIntegratorKeepAliveExtraData(extra?.extraData)
    }

    /**
     * If called with logged-in user
     * - for the main app and each of the services with subscriptions, excluding empty ids:
     *      + track data for each service separately
     *      + track extra data (features/commercial id/...) only if subscriptions are available for that service
     * - for the main app track the list of installed services in FIELD_INSTALLED_SERVICES extra field
     * If called with no user - only the common data is tracked, for the main app
     */
    fun trackProductKeepAlive(context: Context) {

        // if Karma has not been initialized, no keep alive shall be sent
        if (!Configuration.isConfigured) {
            BDUtils.logDebugError(TAG, "Karma is not initialized, skipping keep alive")
            SharedUtils.getCrashReporter()?.log("Karma is not initialized, skipping keep alive")
            return
        }

        // With no logged-in user, one event is sent for the main id, carrying only the common
        // data.
        if (!ConnectSessionState.isLoggedIn()) {
            val sensorName = getMainFullAppId()
            trackKeepAliveEvent(context, sensorName)
            return
        }

        // When the service is not initialized, no event is sent and the last keep-alive time stays
        // unchanged, so the next trigger can try again.
        if (!SubscriptionService.isInitialized()) {
            BDUtils.logDebugError(TAG, "SubscriptionManager is not initialized for keep alive")
            return
        }

        val subscriptionManager = SubscriptionService.getInstance()
        val providerId = ConnectSessionState.getProviderId()
        val partnerId = if (ConnectLoginManager.isInitialized())
            ConnectLoginManager.getInstance().partnerId
        else
            "com.lantavia"
        val organizationName = ConnectSessionState.getOrganizationName()
        val mainFullAppId = getMainFullAppId()

        // Drops null or empty ids and any id containing the partner id twice. With the fallback
        // partner, that means any id containing "com.lantavia.com.lantavia".
        val secondaryFullAppIds = subscriptionManager.getAppIds().filterNot { appName ->
            appName.isNullOrEmpty() || appName.contains("$partnerId.$partnerId")
        }

        // Secondary ids keep their order and the main id goes last. If the main id is already
        // among the secondaries, the set keeps a single entry at the secondary's position.
        val allFullAppIds = LinkedHashSet<String>().apply {
            addAll(secondaryFullAppIds)
            add(mainFullAppId)
        }
        allFullAppIds.forEach { sensorName ->

            trackKeepAliveEvent(context, sensorName) { extra ->
                if (sensorName == mainFullAppId && allFullAppIds.size > 1) {
                    val installedServices = secondaryFullAppIds.ifEmpty { null }
                    installedServices?.let {
                        extra[FIELD_INSTALLED_SERVICES] = installedServices
                    }
                }

                // The main id gets subscription details only if it also appears among the
                // secondary ids.
                if (secondaryFullAppIds.contains(sensorName)) {
                    attachSubscriptionInfo(extra, subscriptionManager, sensorName)
                }

                // Provider and organization are added to every event, each only when it is
                // non-null.
                providerId?.let { extra[FIELD_PROVIDER_ID] = providerId }
                organizationName?.let { extra[FIELD_ORGANIZATION_NAME] = organizationName }
            }
        }
    }

}
