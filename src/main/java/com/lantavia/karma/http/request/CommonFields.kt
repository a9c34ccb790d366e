/*
 * Builds one shared set of device, app and session fields that are sent with requests, and turns
 * it into a key-value map. init must run first: it stores the application context and creates the
 * shared instance with the fixed defaults. Each read of INSTANCE refreshes the session- and
 * context-based fields on that instance. It then serializes the instance through Gson into a
 * JSONObject, copies that into a mutable map and lays the telemetry metadata fields over it.
 */
package com.lantavia.karma.http.request

import android.content.Context
import android.os.Build
import app.settings.AppSettings
import com.bd.android.shared.BDUtils
import com.google.gson.Gson
import connect.login.ConnectSessionState
import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.Expose
import org.json.JSONObject
import java.util.Locale

data class CommonFields(
    @Expose @SerializedName("sensor_id")
    var sensorId: String? = null,
    @Expose @SerializedName("bundle_id")
    var bundleId: String? = null,
    @Expose @SerializedName("bd_display_name")
    var bdDisplayName: String? = null,
    @Expose @SerializedName("app_context")
    var appContext: String? = null,
    @Expose @SerializedName("install_source")
    var installSource: String? = null,
    @Expose @SerializedName("api_key") var xApiKey: String = "API_KEY_PLACEHOLDER",
    @Expose @SerializedName("jwt_status")
    var jwtStatus: Boolean? = null,
    @Expose @SerializedName("bd_locale") var bdLocale: String = BDUtils.getNonNullLocaleDevice(false),
    @Expose @SerializedName("os_version") var osVersion: String = Build.VERSION.RELEASE,
    @Expose @SerializedName("os_type") var osType: String? = null,
    @Expose @SerializedName("device_manufacturer") var deviceManufacturer: String = Build.MANUFACTURER,
    @Expose @SerializedName("device_type") var deviceType: String = Build.MODEL,
    @Expose @SerializedName("os_build") var osBuild: String = Build.ID,
    @Expose @SerializedName("device_class") var deviceClass: String? = null,
    @Expose @SerializedName("hw_device_id") var hwDeviceId: String? = null,
    @Expose @SerializedName("anon_id") var anonId: String? = null,
    @Expose @SerializedName("cpu_model") var cpuModel: String? = null,
    @Expose @SerializedName("machine_architecture") var machineArchitecture: String? = null,
    @Expose @SerializedName("ram_size") var ramSize: String? = null,
    @Expose @SerializedName("is_staging") var isStaging: Boolean = IS_STAGING
    ) {
    companion object {
        /**
         * Null until init runs, and every read of INSTANCE yields null until then.
         */
        var INSTANCE_COMMON_FIELDS: CommonFields? = null
        private var applicationContext: Context? = null
        const val ANDROID_OS_TYPE: String = "Android"
        const val ANDROID_GO_OS_TYPE: String = "Android Go"
        /**
         * Read once when the companion object is first loaded, then used as the constructor
         * default, so an instance keeps the value that was current when it was created.
         */
        internal var IS_STAGING: Boolean = BDUtils.isVerboseLoggingEnabled()
        private const val GMAIL_GO_PACKAGE_NAME = "com.google.android.gm.lite"

        /**
         * Calling this again replaces the shared instance, so any field set on the old instance is
         * lost.
         */
        fun init(context: Context, bdDisplayName: String, appContext: String?) {
            // Keeps the application context rather than the context the caller passed in.
            applicationContext = context.applicationContext
            INSTANCE_COMMON_FIELDS = CommonFields(
                bdDisplayName = bdDisplayName,
                appContext = appContext
            )
        }

        /**
         * Does nothing before init. Without a stored context, only jwtStatus and sensorId are
         * refreshed.
         */
        private fun updateCommonFields() {
            INSTANCE_COMMON_FIELDS?.apply {
                this.jwtStatus = AppSettings.isJwtEnabled
                this.sensorId = ConnectSessionState.getSensorId()
                // With no stored context, the context-based fields keep their earlier values, or
                // null if they were never set.
                applicationContext?.let {
                    this.deviceClass = BDUtils.getDeviceType(it)
                    this.anonId = BDUtils.getDeviceIDmd5(it, false).uppercase(Locale.ENGLISH)
                    this.hwDeviceId =
                        BDUtils.getDeviceIDmd5(
                            it,
                            false
                        ).uppercase(Locale.ENGLISH)
                    this.installSource = BDUtils.getInstallSource(it, it.packageName)
                    this.osType = getOsType(it, GMAIL_GO_PACKAGE_NAME)
                }
            }
        }

        // Refreshed common fields as a map, merged with the telemetry metadata fields.
        val INSTANCE: Map<String, Any>?
            get() {
                // Runs before serialization so the map reflects the current session and device
                // state.
                updateCommonFields()
                // Telemetry keys are written after the common fields, so when a key appears in
                // both, the telemetry value wins.
                return INSTANCE_COMMON_FIELDS?.let { toMap(it.toJSONObject()) }?.apply {
                    for ((key, value) in getTelemetryMetadataFields()) {
                        this[key] = value
                    }
                }
            }

        private fun toMap(json: JSONObject?): MutableMap<String, Any>? {
            // A null input gives a null map.
            json ?: return null

            var finalResult = mutableMapOf<String, Any>()
            json.keys().forEach {
                // Values are copied as the JSONObject holds them, so a nested object stays a
                // JSONObject and does not become a map.
                finalResult[it] = json[it]
            }
            return finalResult
        }

        /**
         * Gson with default settings leaves out null fields, so a key such as the one for osType
         * is absent from the map until updateCommonFields sets it.
         */
        private fun CommonFields.toJSONObject(): JSONObject =
            JSONObject(
                Gson().toJson(this)
            )

    }
}
