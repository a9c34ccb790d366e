/*
 * Holds the warning color shades, each read from its named JSON key as an Int via the RgbaColor
 * adapter.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import com.squareup.moshi.Json

data class Warning(
    @RgbaColor @Json(name = "Warning-05") val warning_05: Int,
    @RgbaColor @Json(name = "Warning-10") val warning_10: Int,
    @RgbaColor @Json(name = "Warning-15") val warning_15: Int,
    @RgbaColor @Json(name = "Warning") val warning: Int,
    @RgbaColor @Json(name = "Warning-20") val warning_20: Int,
    @RgbaColor @Json(name = "Warning-30") val warning_30: Int,
    @RgbaColor @Json(name = "Warning-40") val warning_40: Int
)
