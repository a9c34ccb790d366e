/*
 * Theme color for default tab item content, kept as an Int value.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.lantavia.evrovio.moshi.adapter.RgbaColor
import qw.g_2

data class TabItem(
    @RgbaColor @g_2(name = "tabitem-content-default") val tabitemContentDefault: Int
)
