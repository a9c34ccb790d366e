/*
 * Maps lowercase mode strings to the light, dark or system theme choices.
 */
package com.lantavia.evrovio.model.settings.common.theme

enum class ThemeMode(val type: String) {
    LIGHT("light"),
    DARK("dark"),
    SYSTEM("system");

    companion object {
        /**
         * The match is exact and case-sensitive, and null or unknown values return null.
         */
        fun fromString(modeValue: String?): ThemeMode? {
            modeValue?.let {
                return entries.find {
                    it.type == modeValue
                }
            }
            return null
        }
    }
}
