/*
 * Lists the analytics (Karma) commands, such as tracking, flushing and disposing, keyed by their
 * exact method strings, with NOT_SUPPORTED for anything else.
 */
package com.lantavia.evrovio.model.method.commands

enum class KarmaMethods(val methodName:String) {
    DISPOSE_KARMA("disposeKarma"),
    FLUSH_KARMA("flushKarma"),
    IS_KARMA_REPORTS_ENABLED("isKarmaReportsEnabled"),
    SET_KARMA_ANALYTICS_COLLECTION_ENABLED("setKarmaAnalyticsCollectionEnabled"),
    /**
     * "trackEvent" and "trackEventNow" are separate strings, so each resolves only to its own
     * constant.
     */
    TRACK_EVENT("trackEvent"),
    TRACK_EVENT_NOW("trackEventNow"),
    TRACK_SETTINGS_CHANGED("trackSettingsChanged"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?) = entries.find { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
