/*
 * Names the engagement card kinds; UNKNOWN is the only one without a g_2 name annotation.
 */
package com.lantavia.evrovio.model.default_app_settings

import qw.g_2

enum class EngagementCardType {
    @g_2(name = "securepass_whats_new_card")
    SECURE_PASS_WHATS_NEW,

    @g_2(name = "securepass_extend_usage")
    SECURE_PASS_EXTEND_USAGE,

    UNKNOWN
}
