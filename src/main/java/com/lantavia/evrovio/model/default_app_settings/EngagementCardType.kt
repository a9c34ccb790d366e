/*
 * Names the engagement card kinds; UNKNOWN is the only one without a Json name annotation.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

enum class EngagementCardType {
    @Json(name = "securepass_whats_new_card")
    SECURE_PASS_WHATS_NEW,

    @Json(name = "securepass_extend_usage")
    SECURE_PASS_EXTEND_USAGE,

    UNKNOWN
}
