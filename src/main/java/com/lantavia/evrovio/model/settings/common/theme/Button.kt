/*
 * Theme color for default button content, kept as an Int value.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import qw.g_2

data class Button(
    @RgbaColor @g_2(name = "button-content-default") val buttonContentDefault: Int
)
