/*
 * Resolves parental-control method names, covering profile editing, the active profile, reporting,
 * extra time, the PIN and the Android permission and requirement requests, into constants. Callers
 * look up a constant with fromString and receive NOT_SUPPORTED for any string not listed, so
 * adding a command means adding its exact wire string here.
 */
package com.lantavia.evrovio.model.method.commands

enum class ParentalControlMethods(val methodName:String) {
    GET_PROFILES("getProfiles"),
    GET_PROFILE("getProfile"),
    CREATE_PROFILE("createProfile"),
    UPDATE_PROFILE("updateProfile"),
    DELETE_PROFILE("deleteProfile"),
    SET_ACTIVE_PROFILE("setActiveProfile"),
    GET_ACTIVE_PROFILE("getActiveProfile"),
    GET_PROFILE_DAILY_REPORT("getProfileDailyReport"),
    START_REPORTING("startReporting"),
    STOP_REPORTING("stopReporting"),
    REQUEST_EXTRA_TIME("requestExtraTime"),
    GET_PIN("getPin"),
    /**
     * The wire strings for the permission and device-admin requests end in "Parental", while the
     * profile methods above do not.
     */
    REQUEST_VPN_PERMISSION("requestVpnPermissionForParental"),
    REQUEST_DEVICE_ADMIN("requestDeviceAdminParental"),
    GET_DEVICE_ADMIN_STATE("getDeviceAdminStateParental"),
    GET_REQUIREMENTS_STATUS("getRequirementsStatusAndroid"),
    /**
     * The CMD_ prefix exists only in the Kotlin constant name; lookup uses the string
     * "requestIgnoreBatteryOptimizationsAndroid".
     */
    CMD_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS("requestIgnoreBatteryOptimizationsAndroid"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * find scans the entries in declaration order and returns the first one whose string
         * matches.
         */
        fun fromString(methodName: String?) = entries.find { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
