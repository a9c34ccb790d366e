/*
 * Holds one theme's seven color groups, each mapped from the capitalized JSON key named in its
 * Json annotation, for both the Light and Dark entries.
 */
package com.lantavia.evrovio.model.settings.common.theme

import com.squareup.moshi.Json

data class ThemeData(
    @Json(name = "Button") val button: Button,
    @Json(name = "TabItem") val tabItem: TabItem,
    @Json(name = "Primary") val primary: Primary,
    @Json(name = "Danger") val danger: Danger,
    @Json(name = "Warning") val warning: Warning,
    @Json(name = "Neutral") val neutral: Neutral,
    @Json(name = "Additional") val additional: Additional
)
