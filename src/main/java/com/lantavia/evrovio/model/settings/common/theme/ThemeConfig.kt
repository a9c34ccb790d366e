/*
 * Parses theme JSON through Moshi into a pair of light and dark ThemeData, logging the raw input
 * first.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi

data class ThemeConfig(
    @Json(name = "Light") val lightTheme: ThemeData,
    @Json(name = "Dark") val darkTheme: ThemeData
) {
    companion object {
        fun createConfig(themeJson: String?, moshi: Moshi): ThemeConfig? {
            DebugLogger.i(PLUGIN_TAG, "ThemeConfig - json: $themeJson")
            // A null input skips parsing, and any adapter exception is logged and swallowed, so
            // callers get null for both missing and malformed JSON.
            return try {
                themeJson?.let {
                    moshi.adapter(ThemeConfig::class.java).fromJson(it)
                }
            } catch (e: Exception) {
                DebugLogger.e(PLUGIN_TAG, "ThemeConfig parse error", e)
                null
            }
        }
    }
}
