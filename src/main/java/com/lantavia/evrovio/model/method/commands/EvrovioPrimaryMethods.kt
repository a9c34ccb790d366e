/*
 * Names the Android-side service, foreground-notification, sensitive-config and theme commands,
 * turning incoming method strings into constants through fromString.
 */
package com.lantavia.evrovio.model.method.commands

enum class EvrovioPrimaryMethods(val methodName:String) {
    START_EXTENDED_COMMUNICATION("startExtendedCommunicationAndroid"),
    START_SERVICE_AND_UPDATE_FOREGROUND_NOTIFICATION("startAndroidServiceAndUpdateForegroundNotification"),
    STOP_SERVICE("stopAndroidService"),
    DETACH_SERVICE_FROM_FOREGROUND("detachAndroidServiceFromForeground"),
    GET_SENSITIVE_APP_CONFIG("getSensitiveAppConfig"),
    UPDATE_THEME_MODE_SETTING("updateThemeModeSettingAndroid"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * An unmatched or null name yields NOT_SUPPORTED; passing the literal "NOT_SUPPORTED" also
         * returns that same constant.
         */
        fun fromString(methodName: String?) = entries.find { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
