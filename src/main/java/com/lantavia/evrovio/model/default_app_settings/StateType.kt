/*
 * Names the states NEW, ACTIVE and EXPIRED, plus UNKNOWN, the only one without a g_2 name.
 */
package com.lantavia.evrovio.model.default_app_settings

import qw.g_2

enum class StateType {
    @g_2(name = "new")
    NEW,

    @g_2(name = "active")
    ACTIVE,

    @g_2(name = "expired")
    EXPIRED,

    UNKNOWN
}
