/*
 * Names the module kinds; only SECURE_PASS has a g_2 name, and UNKNOWN has none.
 */
package com.lantavia.evrovio.model.default_app_settings

import qw.g_2

enum class ModuleType {
    @g_2(name = "securepass")
    SECURE_PASS,

    UNKNOWN
}
