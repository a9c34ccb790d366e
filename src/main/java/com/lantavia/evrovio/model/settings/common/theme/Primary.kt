/*
 * Groups seven primary shades of a theme, each an Int color marked with RgbaColor.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import com.squareup.moshi.Json

/**
 * As declared, primary is component4, between primary_15 and primary_20, which positional
 * destructuring must follow.
 */
data class Primary(
    @RgbaColor @Json(name = "Primary-05") val primary_05: Int,
    @RgbaColor @Json(name = "Primary-10") val primary_10: Int,
    @RgbaColor @Json(name = "Primary-15") val primary_15: Int,
    @RgbaColor @Json(name = "Primary") val primary: Int,
    @RgbaColor @Json(name = "Primary-20") val primary_20: Int,
    @RgbaColor @Json(name = "Primary-30") val primary_30: Int,
    @RgbaColor @Json(name = "Primary-40") val primary_40: Int
)
