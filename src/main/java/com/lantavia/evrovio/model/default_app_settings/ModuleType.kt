/*
 * Names the module kinds; only SECURE_PASS has a Json name, and UNKNOWN has none.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

enum class ModuleType {
    @Json(name = "securepass")
    SECURE_PASS,

    UNKNOWN
}
