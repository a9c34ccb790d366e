/*
 * Turns app events into analytics records and hands them to EventsRepo on a background executor,
 * either to be stored for batch sending or sent at once. Before an event is handed over, its
 * extras are copied and extended with the product version, the session fingerprint and
 * subscription details. The companion's init must run before any tracking, because it sets the
 * version, database, repository, settings and configuration that these steps read. init also
 * registers an EventsTracker with EventsManager, so generic AnalyticsEvents flow into trackEvent
 * and trackEventNow. Every tracking path is gated by SettingsManager.karmaReportsStatus unless the
 * caller passes sendEvenIfAurOff.
 */
package com.lantavia.karma

import analytics.AnalyticsEvent
import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import com.bd.android.connect.subscriptions.SubscriptionService
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.lantavia.karma.cache.EventsDB
import com.lantavia.karma.cache.EventsDao
import com.lantavia.karma.http.request.CommonFields
import com.lantavia.karma.http.request.getSubscriptionLevel
import com.lantavia.karma.http.request.getSubscriptionType
import com.lantavia.karma.keepalive.KeepAliveExtraData
import com.lantavia.karma.keepalive.ProductKeepAliveHandler
import com.lantavia.karma.managers.EventsCachingManager
import com.lantavia.karma.managers.SettingsManager
import connect.login.ConnectLoginManager
import connect.login.ConnectSessionState
import app.events2.EventsManager
import app.events2.EventsTracker
import util.ValueUtils
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException

/**
 * This is the main class used to send events to the analytics back end.
 * It is used to initialize the library and then send the events.
 * @see init
 * @see initDefault
 * @see trackEvent
 * @see dispose
 */
class Karma {

    /**
     * Taken once when the Karma object is created. The tracker registered by init belongs to a
     * Karma created during that init call.
     */
    private var repo: EventsRepo = EventsRepo.getInstance()

    /**
     * Works on a copy, so the caller's map is untouched, and overwrites any caller value for
     * bd_product_version. BD_PRODUCT_VERSION is lateinit, so reaching this before init throws
     * UninitializedPropertyAccessException.
     */
    private fun addBdProductVersion(extra: Map<String, Any>?): MutableMap<String, Any> {
        val toReturn = if (extra != null) extra.toMutableMap() else mutableMapOf()
        toReturn["bd_product_version"] = BD_PRODUCT_VERSION
        return toReturn
    }

    /**
     * Adds extra fields to the event map.
     * @param eventName the name of the event to be sent
     * @param extra the extras for this event.
     * @return a Map containing all the extras for this event eg. {param : value , param2 : value2 }
     */
    private fun addExtraFields(eventName: String, extra: Map<String, Any>?): MutableMap<String, Any> {
        val extraToReturn = extra ?: emptyMap()
        // The order is version, then fingerprint, then subscription info. Each step returns a
        // fresh copy. The last step relies on the sensor_name that trackEvent put into the map.
        return addSubscriptionInfo(eventName, addFingerprint(addBdProductVersion(extraToReturn)))
    }

    private fun addFingerprint(extra: Map<String, Any>?): MutableMap<String, Any> {
        val current = if (extra != null) extra.toMutableMap() else mutableMapOf()

        // The user token is added only when a session is active and the login manager is
        // initialized. Otherwise any fingerprint key already in the map stays as it is.
        if (ConnectSessionState.isSessionActive() && ConnectLoginManager.isInitialized()) {
            ConnectLoginManager.getInstance().getUserToken()?.let { current["fingerprint"] = it }
        }

        return current
    }

    private fun addSubscriptionInfo(eventName: String, extra: Map<String, Any>?): MutableMap<String, Any> {
        val toReturn = if (extra != null) extra.toMutableMap() else mutableMapOf()
        // Takes sensor_name from the map, which must then be a String, or falls back to
        // Configuration.defaultSensorName, and copies the choice into app_id. For example, a
        // settings-changed event has no sensor_name, so its app_id becomes the default sensor
        // name.
        val sensorName = (toReturn["sensor_name"] as String? ?: Configuration.defaultSensorName).also { toReturn["app_id"] = it }

        // Keep-alive events never get subscription fields. All other events get them only when the
        // service is enabled, knows this sensor and a login session is active.
        if (eventName != "bd_product_keep_alive" &&
            SubscriptionService.isEnabled() &&
            SubscriptionService.getInstance().sensorNames.contains(sensorName) &&
            ConnectSessionState.isSessionActive() &&
            ConnectLoginManager.isInitialized()
        ) {
            SubscriptionService.getInstance().run {
                // subscription_type and bundle_id are both filled only when the caller did not
                // supply subscription_type. A caller-given type therefore also suppresses
                // bundle_id.
                if (extra?.get("subscription_type") == null) {
                    toReturn["subscription_type"] =
                        getSubscriptionType(getSubscriptionSource(sensorName), getSubscriptionTerm(sensorName))
                    getBundleId(sensorName)?.let { toReturn["bundle_id"] = it }
                }

                // A null level from getSubscriptionLevel leaves the key out instead of storing
                // null.
                if (extra?.get("subscription_level") == null && hasSubscriptionLevel(sensorName)) {
                    getSubscriptionLevel(this, sensorName)?.let{
                        toReturn["subscription_level"] = it
                    }
                }
            }
        }
        return toReturn
    }

    /**
     * Wraps the sendEvents() function from [EventsRepo].
     */
    fun flush() {
        // When reports are disabled this does nothing. Otherwise it returns at once, and sending
        // happens on the IO executor.
        if (isKarmaReportsEnabled()) {
            repo.ioThread {
                sendEvents()
            }
        }
    }

    /**
     * Returns [SettingsManager.karmaReportsStatus]
     */
    fun isKarmaReportsEnabled(): Boolean {
        return SettingsManager.karmaReportsStatus
    }

    /**
     * Sets a custom value for the installSource field
     */
    fun setCustomInstallSource(installSource: String) {
        // Before CommonFields is initialized, INSTANCE_COMMON_FIELDS is null and the value is
        // dropped, so call this after init.
        CommonFields.INSTANCE_COMMON_FIELDS?.installSource = installSource
    }

    /**
     * Sets whether Karma reports should be sent or not
     */
    fun setKarmaAnalyticsCollectionEnabled(state: Boolean) {
        SettingsManager.karmaReportsStatus = state
    }

    /**
     * Adds the sensor name to a copy of the extra map.
     * Then it calls saveEvent() from the [EventsRepo].
     * @param eventName the name of the event to be sent
     * @param extra the extras for this event.
     * @param sendEvenIfAurOff whether the event should be sent even if Aur is off.
     */
    fun trackEvent(
        eventName: String,
        sensorName: String,
        extra: ConcurrentHashMap<String, Any>?,
        sendEvenIfAurOff: Boolean = false
    ) {
        // The gate is checked on the caller's thread when the call is made, not later when the
        // background block runs.
        if (!sendEvenIfAurOff && !isKarmaReportsEnabled()) {
            return
        }

        // Copies the map so the caller's map is never changed. The sensorName parameter replaces
        // any sensor_name already in extra.
        val extraToReturn = (extra ?: emptyMap()).toMutableMap()
        extraToReturn["sensor_name"] = sensorName //put sensor name in order to send subscription information
        repo.ioThread {
            saveEvent(eventName, addExtraFields(eventName, extraToReturn))
        }
    }

    /**
     * Same path as trackEvent, except the background block calls the repository's sendEvent
     * instead of saveEvent.
     */
    fun trackEventNow(
        eventName: String,
        sensorName: String,
        extra: ConcurrentHashMap<String, Any>?,
        sendEvenIfAurOff: Boolean = false
    ) {
        if (!sendEvenIfAurOff && !isKarmaReportsEnabled()) {
            return
        }

        val extraToReturn = (extra ?: emptyMap()).toMutableMap()
        extraToReturn["sensor_name"] = sensorName //put sensor name in order to send subscription information
        repo.ioThread {
            sendEvent(eventName, addExtraFields(eventName, extraToReturn))
        }
    }

    fun trackSettingsChanged(
        feature: String,
        settingName: String,
        settingNewValue: String,
        reason: String? = null,
        settingOldValue: String? = null,
        source: String? = null,
        sendEvenIfAurOff: Boolean = false
    ) {
        if (!sendEvenIfAurOff && !isKarmaReportsEnabled()) {
            return
        }

        repo.ioThread {
            // The extra is built on the IO thread. A null result means the event is not saved, and
            // only a debug line is logged.
            val extra = getNewSettingsChangedEventExtra(feature, settingName, settingNewValue, reason, settingOldValue, source)
            if (extra != null) {
                saveEvent("m_setting_changed", addExtraFields("m_setting_changed", extra))
            } else {
                BDUtils.logDebugDebug("ECManager", "Event is already added to db")
            }
        }
    }

    // Forwards analytics events to Karma, replacing null attribute values with empty strings
    private val eventsTracker = object : EventsTracker {
        // ConcurrentHashMap rejects null values, so null attributes are stored as empty strings. A
        // non-String sensor_name attribute falls back to the default sensor name.
        override fun trackEvent(event: AnalyticsEvent) {
            val extraMap = ConcurrentHashMap<String, Any>().apply {
                event.attributes.forEach { entry ->
                    put(entry.key, ValueUtils.orDefault(entry.value, ""))
                }
            }

            return this@Karma.trackEvent(
                eventName = event.name,
                sensorName = event.attributes["sensor_name"] as? String ?: Configuration.defaultSensorName,
                extra = extraMap,
                sendEvenIfAurOff = false
            )
        }

        override fun trackEventNow(event: AnalyticsEvent) {
            val extraMap = ConcurrentHashMap<String, Any>().apply {
                event.attributes.forEach { entry ->
                    put(entry.key, ValueUtils.orDefault(entry.value, ""))
                }
            }

            return this@Karma.trackEventNow(
                eventName = event.name,
                sensorName = event.attributes["sensor_name"] as? String ?: Configuration.defaultSensorName,
                extra = extraMap,
                sendEvenIfAurOff = false
            )
        }
    }

    companion object {
        private var isInitialized = false
        private var isDefaultInit = false
        /**
         * Assigned only during the first init after start or after dispose.
         */
        lateinit var BD_PRODUCT_VERSION: String

        /**
         * Initializes the karma library. Must be called with a context and with proper app id.
         * @param context The [Context] that invokes this method.
         * @param karmaConfig [KarmaConfig] object containing the app id and name
         */
        @JvmStatic
        @JvmOverloads
        fun init(context: Context, karmaConfig: KarmaConfig, isStaging: Boolean = false) {
            isDefaultInit = false
            if (isInitialized && isDefaultInit) {
                return
            }

            // The one-time setup runs in dependency order: the database before the repository,
            // which receives its dao. Later init calls skip it and only reload configuration,
            // common fields, keep-alive scheduling and the tracker.
            if (!isInitialized) {
                BD_PRODUCT_VERSION = BDUtils.getRunningAppVersionName(context)
                EventsDB.init(context)
                EventsRepo.init(EventsDB.getInstance().eventsDao(), context)
                EventsCachingManager.init(context)
                SettingsManager.init(context)
            }

            // Must come before CommonFields.init, which reads bdDisplayName and appContext from
            // the loaded configuration.
            Configuration.getInstance(context).load(karmaConfig)

            // Set before CommonFields.init so the staging flag is in place when the common fields
            // are built.
            CommonFields.IS_STAGING = isStaging
            CommonFields.init(context, Configuration.bdDisplayName, Configuration.appContext)
            if (Configuration.productKeepAlive) {
                ProductKeepAliveHandler.scheduleKeepAliveRequest(context)
            }
            // Each init registers a tracker on a newly created Karma, replacing the tracker from
            // the previous call.
            EventsManager.setTracker(Karma().eventsTracker)
            isInitialized = true
        }

        /**
         * Initialize Karma using default config, where the appId is provided and the app name is taken from the package
         * @param context The [Context] that invokes this method.
         * @param appId The App Id that is used to identify the product
         */
        @JvmStatic
        @JvmOverloads
        fun initDefault(context: Context, appId: String, isStaging: Boolean = false) {
            // Does nothing after any successful init. The app name is taken from the context's own
            // package.
            if(isInitialized) return
            isDefaultInit = true
            init(context, KarmaConfig(appId, SharedUtils.getAppNameFromPackage(context, context.packageName)), isStaging)
        }

        /**
         * Disposes all the resources of the library. This method should be called if we want to destroy the library and release the resources.
         */
        @JvmStatic
        fun dispose() {
            try {
                // Stored events are dropped while holding the dao's lock, so the drop cannot
                // interleave with other database work that takes the same lock.
                synchronized(EventsDao.dbLock) {
                    EventsDB.getInstance().eventsDao().dropEvents()
                }
            } catch (e: SQLiteDatabaseLockedException) {
                EventsRepo.logAndReport("dispose() - Caught SQLiteDatabaseLockedException when trying to perform dao.dropEvents(event) -> process name = " + EventsDao.getProcessName() + "}")
                // On a locked database it only logs. The repository is not disposed and
                // isInitialized stays true, so a later init still skips the one-time setup.
                return
            }

            EventsRepo.dispose()
            // Clearing the flag makes the next init rerun the full setup, including version,
            // database and repository.
            isInitialized = false
        }

        @JvmStatic
        fun setProductKeepAliveExtraData(keepAliveExtraData: KeepAliveExtraData) {
            ProductKeepAliveHandler.setExtraData(keepAliveExtraData)
        }

        /**
         * Declared to throw JSONException, which Java callers must handle.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun setProductKeepAliveExtraForIntegrators(keepAliveExtraData: KeepAliveExtraData) {
            ProductKeepAliveHandler.setIntegratorExtraData(keepAliveExtraData)
        }
    }
}
