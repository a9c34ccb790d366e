/*
 * Names the states NEW, ACTIVE and EXPIRED, plus UNKNOWN, the only one without a Json name.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

enum class StateType {
    @Json(name = "new")
    NEW,

    @Json(name = "active")
    ACTIVE,

    @Json(name = "expired")
    EXPIRED,

    UNKNOWN
}
