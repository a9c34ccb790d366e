/*
 * Theme color for default tab item content, kept as an Int value.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import com.squareup.moshi.Json

data class TabItem(
    @RgbaColor @Json(name = "tabitem-content-default") val tabitemContentDefault: Int
)
