/*
 * Moshi-mapped JSON settings: whether the periodic check runs and its day count.
 */
package com.lantavia.evrovio.accountprivacy.internal.model

import com.squareup.moshi.Json

internal data class OPAccountPrivacyPeriodicCheck(

    @Json(name = "is_enabled")
    val isEnabled: Boolean,

    @Json(name = "days")
    val days: Int
)
