/*
 * Keeps the library's settings in process-wide companion fields. The instance created through the
 * companion's lazy holder only serves to run load, which copies a KarmaConfig into those fields
 * and sends the server URL to SettingsManager.
 */
package com.lantavia.karma

import android.content.Context
import com.lantavia.karma.managers.SettingsManager
import util.lazy.LazyWithArgument
import java.util.concurrent.TimeUnit

internal class Configuration private constructor(val context: Context) {
    fun load(karmaConfig: KarmaConfig) {
        defaultSensorName = karmaConfig.sensorName
        bdDisplayName = karmaConfig.appDisplayName
        SettingsManager.karmaUrl = karmaConfig.kURL
        syncInterval = karmaConfig.syncIntervalMinutes
        productKeepAlive = karmaConfig.productKeepAlive
        appContext = karmaConfig.appContext
    }

    companion object : LazyWithArgument<Configuration, Context>(::Configuration) {
        const val apiKey = "YOUR_API_KEY"
        lateinit var defaultSensorName: String
        lateinit var bdDisplayName: String
        /**
         * Stays -1 until load sets it, and it is read in units of timeUnit.
         */
        var syncInterval: Int = -1
        var timeUnit: TimeUnit = TimeUnit.MINUTES
        var productKeepAlive = false
        /**
         * Turns true once load has set defaultSensorName, because reading an uninitialized
         * lateinit field throws.
         */
        val isConfigured: Boolean
            get() = ::defaultSensorName.isInitialized

        var appContext: String? = null
    }
}
