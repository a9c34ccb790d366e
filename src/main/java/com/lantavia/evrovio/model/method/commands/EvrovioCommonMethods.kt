/*
 * Resolves the method names shared across product areas (credentials, subscriptions, push,
 * logging, autofill, app mode, readiness flags) into enum constants. Each constant holds the exact
 * string a caller must send, and fromString is the single way back from text to constant. Any name
 * not listed here resolves to NOT_SUPPORTED, which callers can treat as the signal to try another
 * method group or reject the call.
 */
package com.lantavia.evrovio.model.method.commands

enum class EvrovioCommonMethods(val methodName:String) {
    /**
     * "getCredentials" and "getDeviceId" also appear in AlteNoMethods, so the same incoming
     * string resolves to a constant in each enum independently.
     */
    GET_CREDENTIALS("getCredentials"),
    GET_ACCOUNT_INFO("getAccountInfo"),
    GET_SUBSCRIPTION("getSubscription"),
    CHECK_SUBSCRIPTION("checkSubscription"),
    GET_SUBSCRIPTION_FEATURES("getSubscriptionFeatures"),
    LIST_SUBSCRIPTIONS("listSubscriptions"),
    HANDLE_PUSH("handlePush"),
    UPDATE_NOTIFICATIONS_PERMISSION_BY_USER("updateNotificationsPermissionByUser"),
    REGISTER_FOR_PUSH_NOTIFICATIONS("registerForPushNotifications"),
    GET_DEVICE_ID("getDeviceId"),
    START_LOGGING("startLogging"),
    STOP_LOGGING("stopLogging"),
    IS_LOGGING_ENABLED("isLoggingEnabled"),
    REQUEST_TRIAL_ASYNC("requestTrialAsync"),
    REDEEM_CODE_ASYNC("redeemCodeAsync"),
    GET_PLUGIN_INFO("getPluginInfo"),
    IS_ANDROID_PROCESS_RUNNING("isAndroidProcessRunning"),
    /**
     * Only some wire strings carry the "Android" suffix, e.g. this one and the one below, but not
     * "checkIsAutofillServiceEnabled", so a new entry must copy the exact string a caller sends,
     * not a pattern.
     */
    REQUEST_SET_AUTOFILL_SERVICE("requestSetAutofillServiceAndroid"),
    CHECK_IS_AUTOFILL_SUPPORTED("checkIsAutofillSupportedAndroid"),
    CHECK_IS_AUTOFILL_SERVICE_ENABLED("checkIsAutofillServiceEnabled"),
    CHECK_IS_ADVANCED_PROTECTION_ENABLED_AND_APPLICABLE("checkIsAdvancedProtectionEnabledAndApplicable"),
    MARK_ADVANCED_PROTECTION_NOTIFICATION_AS_TRIGGERED("markAdvancedProtectionNotificationAsTriggered"),
    SYNC_KEEP_ALIVE_PING_INPUT_DATA_AND_STATE_FOR_ANDROID("syncKeepAlivePingInputDataAndStateForAndroid"),
    MARK_AS_READY_TO_RECEIVE_EVENTS("markAsReadyToReceiveEvents"),
    MARK_AS_READY_TO_RECEIVE_USER_ACCOUNT_EVENTS("markAsReadyToReceiveUserAccountEvents"),
    DISMISS_NOTIFICATION_AND_MARK_HANDLED("dismissNotificationAndMarkHandled"),
    APP_MODE_SELECTION_NOTIFICATION("appModeSelectionNotification"),
    RESET_APP_MODE_SELECTION("resetAppModeSelection"),
    MARK_AS_READY_TO_RECEIVE_PUSH_NOTIFICATIONS_EVENTS("markAsReadyToReceivePushNotificationsEvents"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * firstOrNull returns the first constant whose string matches; if two entries ever shared
         * a string, the later one could never be returned.
         */
        fun fromString(methodName: String?): EvrovioCommonMethods {
            return entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
