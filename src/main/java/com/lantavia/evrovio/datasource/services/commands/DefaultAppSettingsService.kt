/*
 * Fetches the default app settings from the cloud on an IO coroutine and reports them through a
 * callback. The request goes through ConnectApiService, whose callback runs synchronously inside
 * the try block. The response body is decoded with a Moshi copy that registers UNKNOWN fallbacks
 * for the settings enums. Both decoding failures and request failures end in onResult(null).
 */
package com.lantavia.evrovio.datasource.services.commands

import com.lantavia.evrovio.model.default_app_settings.DefaultAppSettings
import com.lantavia.evrovio.model.default_app_settings.EngagementCardType
import com.lantavia.evrovio.model.default_app_settings.ModuleType
import com.lantavia.evrovio.model.default_app_settings.StateType
import com.lantavia.evrovio.moshi.adapter.UnknownEnumMoshiJsonAdapter
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class DefaultAppSettingsService(
    private val moshi: Moshi,
    private val service: ConnectApiService,
    private val appCoroutineScope: AppCoroutineScope
) {

    /**
     * Generate a cloned Moshi instance that adds adapters for enums with their UNKNOWN fallback.
     */
    private fun generateMoshiWithEnumFallback(): Moshi {
        // newBuilder keeps every adapter of the injected Moshi and adds per-enum adapters created
        // with the UNKNOWN constant as their fallback, leaving the shared instance unchanged.
        return moshi.newBuilder()
            .add(
                EngagementCardType::class.java,
                UnknownEnumMoshiJsonAdapter.create(
                    EngagementCardType::class.java,
                    EngagementCardType.UNKNOWN
                )
            )
            .add(
                ModuleType::class.java,
                UnknownEnumMoshiJsonAdapter.create(
                    ModuleType::class.java,
                    ModuleType.UNKNOWN
                )
            )
            .add(
                StateType::class.java,
                UnknownEnumMoshiJsonAdapter.create(
                    StateType::class.java,
                    StateType.UNKNOWN
                )
            )
            .build()
    }

    fun getDefaultAppSettings(onResult: (result: DefaultAppSettings?) -> Unit) {
        // The request is sent synchronously on Dispatchers.IO, so onResult is invoked on a
        // background thread, not on the caller's.
        appCoroutineScope.launch(Dispatchers.IO) {
            try {
                val params = JSONObject()
                // If the app id is null, the request call below throws before sending, and control
                // reaches the catch block.
                params.put("app_id", EvroVioProvider.appId)

                service.request(
                    app.settings.AppSettings.serverUrl,
                    "connect/default_app_settings",
                    "getDefaults",
                    params
                ) { response ->
                    val responseCode = response?.httpResponseCode
                    val jsonString = response?.plainTextResponse
                    DebugLogger.d(
                        "$PLUGIN_TAG cloudRequest",
                        "DefaultAppSettingsService getDefaultAppSettings response code: $responseCode, plainTextResponse: $jsonString"
                    )

                    // Only HTTP 200 with a non-null resultResponse is decoded. For example, a 404
                    // or a missing result body yields null. fromJson can also return null itself.
                    val result = if (response != null && response.httpResponseCode == 200 && response.resultResponse != null) {
                        generateMoshiWithEnumFallback()
                            .adapter(DefaultAppSettings::class.java)
                            .fromJson(response.resultResponse.toString())
                    } else {
                        null
                    }

                    onResult(result)
                }
            } catch (e: Exception) {
                DebugLogger.e(PLUGIN_TAG, "getDefaultAppSettings error", e)
                FirebaseLogger.trackNonFatal(e)
                onResult(null)
            }
        }
    }

}
