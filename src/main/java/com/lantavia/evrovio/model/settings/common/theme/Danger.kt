/*
 * Groups seven danger shades of a theme, each an Int color marked with RgbaColor.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import com.squareup.moshi.Json

/**
 * Declaration order sets componentN, so danger is component4, between danger_15 and danger_20.
 */
data class Danger(
    @RgbaColor @Json(name = "Danger-05") val danger_05: Int,
    @RgbaColor @Json(name = "Danger-10") val danger_10: Int,
    @RgbaColor @Json(name = "Danger-15") val danger_15: Int,
    @RgbaColor @Json(name = "Danger") val danger: Int,
    @RgbaColor @Json(name = "Danger-20") val danger_20: Int,
    @RgbaColor @Json(name = "Danger-30") val danger_30: Int,
    @RgbaColor @Json(name = "Danger-40") val danger_40: Int
)
