/*
 * Theme color for default button content, kept as an Int value.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import com.squareup.moshi.Json

data class Button(
    @RgbaColor @Json(name = "button-content-default") val buttonContentDefault: Int
)
