/*
 * Groups eleven neutral shades of a theme, from Neutral-0 to Neutral-100, each kept as an Int
 * color marked with RgbaColor.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import com.squareup.moshi.Json

/**
 * Every shade is a required parameter without a default, and data-class equality compares all
 * eleven.
 */
data class Neutral(
    @RgbaColor @Json(name = "Neutral-0") val neutral_0: Int,
    @RgbaColor @Json(name = "Neutral-05") val neutral_05: Int,
    @RgbaColor @Json(name = "Neutral-10") val neutral_10: Int,
    @RgbaColor @Json(name = "Neutral-20") val neutral_20: Int,
    @RgbaColor @Json(name = "Neutral-30") val neutral30: Int,
    @RgbaColor @Json(name = "Neutral-40") val neutral_40: Int,
    @RgbaColor @Json(name = "Neutral-50") val neutral_50: Int,
    @RgbaColor @Json(name = "Neutral-60") val neutral_60: Int,
    @RgbaColor @Json(name = "Neutral-70") val neutral_70: Int,
    @RgbaColor @Json(name = "Neutral-90") val neutral_90: Int,
    @RgbaColor @Json(name = "Neutral-100") val neutral_100: Int
)
