/*
 * Groups seven success shades of a theme, each an Int color marked with RgbaColor.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import com.squareup.moshi.Json

/**
 * Positional destructuring follows declaration order, so success is component4, after success_15
 * and before success_20.
 */
data class Success(
    @RgbaColor @Json(name = "Success-05") val success_05: Int,
    @RgbaColor @Json(name = "Success-10") val success_10: Int,
    @RgbaColor @Json(name = "Success-15") val success_15: Int,
    @RgbaColor @Json(name = "Success") val success: Int,
    @RgbaColor @Json(name = "Success-20") val success_20: Int,
    @RgbaColor @Json(name = "Success-30") val success_30: Int,
    @RgbaColor @Json(name = "Success-40") val success_40: Int
)
