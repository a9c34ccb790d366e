/*
 * Wraps the Karma analytics library in a process-wide singleton. initKarma must run first: it
 * initialises the library, stores the ids and creates the karma instance that every tracking,
 * flushing and settings call reads. Each method catches its own failures and reports them as
 * non-fatal, so a call made before init, or after a library error, does nothing or returns false
 * instead of throwing to the caller.
 */
package com.lantavia.evrovio.datasource.services.commands

import android.content.Context
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.karma.Karma
import com.lantavia.karma.KarmaConfig
import java.util.concurrent.ConcurrentHashMap

object KarmaService {
    /**
     * Assigned only after Karma.init succeeds; until then any read throws, and the catch blocks
     * below turn that into a tracked non-fatal.
     */
    private lateinit var karma: Karma

    private var partnerId: String = ""
    private var appId: String = ""
    /**
     * Sent with every tracked event. It is filled only while still empty, so the first non-empty
     * value is kept across later inits.
     */
    private var sensorName: String = ""

    /**
     * Catches Throwable, so errors as well as exceptions report false through onResult.
     */
    fun disposeKarma(onResult: (Boolean) -> Unit) {
        try {
            Karma.dispose()
            onResult(true)
        } catch (t: Throwable) {
            FirebaseLogger.trackNonFatal(t)
            DebugLogger.e("$PLUGIN_TAG disposeKarma", "failed", t)
            onResult(false)
        }
    }

    fun flushKarma() {
        try {
            karma.flush()
        } catch (e: Exception) {
            FirebaseLogger.trackNonFatal(e)
        }
    }

    /**
     * Joins the ids with a dot, e.g. partnerId "p" and appId "a" give "p.a". It is null only when
     * both are empty, so a single empty id still yields a value such as ".a".
     */
    fun getCompleteAppId(): String? =
        if (partnerId.isEmpty() && appId.isEmpty()) null else "$partnerId.$appId"

    fun initKarma(
        context: Context,
        karmaConfig: KarmaConfig,
        isStaging: Boolean,
        partnerId: String,
        appId: String
    ): Boolean {
        return try {
            Karma.init(context, karmaConfig, isStaging)
            this.partnerId = partnerId
            this.appId = appId
            sensorName = sensorName.ifEmpty { getCompleteAppId().orEmpty() }


            DebugLogger.i(
                "$PLUGIN_TAG initKarma", "Karma init successful with partnerId $partnerId and" +
                        " appId $appId and sensorName $sensorName"
            )
            // Created last, so if Karma.init throws, the karma field is left unassigned and the
            // method returns false.
            karma = Karma()
            DebugLogger.i("$PLUGIN_TAG initKarma", "Karma instance created")
            true
        } catch (t: Throwable) {
            FirebaseLogger.trackNonFatal(t)
            DebugLogger.e("$PLUGIN_TAG initKarma", "failed", t)
            false
        }
    }

    fun isKarmaReportsEnabled(): Boolean {
        try {
            return karma.isKarmaReportsEnabled()
        } catch (e: Exception) {
            FirebaseLogger.trackNonFatal(e)
        }
        // Reached only when the call threw, including before init.
        return false
    }

    fun setKarmaAnalyticsCollectionEnabled(state: Boolean) {
        try {
            karma.setKarmaAnalyticsCollectionEnabled(state)
        } catch (e: Exception) {
            FirebaseLogger.trackNonFatal(e)
        }
    }

    fun trackEvent(
        eventName: String,
        extra: Map<String, Any>?,
        sendEvenIfAurOff: Boolean
    ) {
        try {
            // The extras are copied into a ConcurrentHashMap, so the library gets its own map
            // rather than the caller's; a null map stays null.
            karma.trackEvent(
                eventName,
                sensorName,
                extra?.let { ConcurrentHashMap(extra) },
                sendEvenIfAurOff
            )
        } catch (e: Exception) {
            FirebaseLogger.trackNonFatal(e)
        }
    }

    fun trackEventNow(
        eventName: String,
        extra: Map<String, Any>?,
        sendEvenIfAurOff: Boolean
    ) {
        try {
            karma.trackEventNow(
                eventName,
                sensorName,
                extra?.let { ConcurrentHashMap(extra) },
                sendEvenIfAurOff
            )
        } catch (e: Exception) {
            FirebaseLogger.trackNonFatal(e)
        }
    }


    fun trackSettingsChanged(
        feature: String,
        settingName: String,
        settingNewValue: String,
        reason: String?,
        settingOldValue: String?,
        source: String?,
        sendEvenIfAurOff: Boolean
    ) {
        try {
            karma.trackSettingsChanged(
                feature,
                settingName,
                settingNewValue,
                reason,
                settingOldValue,
                source,
                sendEvenIfAurOff
            )
        } catch (e: Exception) {
            FirebaseLogger.trackNonFatal(e)
        }
    }
}
