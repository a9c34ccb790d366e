/*
 * Maps anti-theft method name strings onto enum constants, so an incoming name can be dispatched
 * by constant instead of by string. Each constant carries its exact wire name, and fromString
 * resolves a name by exact, case-sensitive comparison, falling back to NOT_SUPPORTED when the name
 * is null or matches nothing.
 */
package com.lantavia.evrovio.model.method.commands

enum class AntiTheftMethods(val methodName: String) {
    ENABLE_DEVICE_ADMIN("enableDeviceAdmin"),
    DISABLE_DEVICE_ADMIN("disableDeviceAdmin"),
    GET_DEVICE_ADMIN_STATE("getDeviceAdminState"),
    GET_MISSING_PERMISSIONS("getMissingPermissionsForAntiTheft"),
    NEED_PERMISSIONS("needPermissionsForAntiTheft"),
    IS_DEVICE_LOCK_SCREEN_SET("isDeviceLockScreenSet"),
    IS_LOCATION_ENABLED("isLocationEnabled"),
    IS_LOCATE_ENABLED("isLocateEnabled"),
    IS_LOCK_ENABLED("isLockEnabled"),
    IS_WIPE_ENABLED("isWipeEnabled"),
    SAVE_LOCATE_STATE("saveLocateState"),
    SAVE_LOCK_STATE("saveLockState"),
    SAVE_WIPE_STATE("saveWipeState"),
    GET_SNAP_PHOTO_STATUS("getSnapPhotoStatusForAntiTheft"),
    SET_SNAP_PHOTO_STATUS("setSnapPhotoStatusForAntiTheft"),
    GET_UPLOAD_PHOTO_STATUS("getUploadPhotoStatusForAntiTheft"),
    SET_UPLOAD_PHOTO_STATUS("setUploadPhotoStatusForAntiTheft"),
    GET_ALL_SAVED_PHOTOS("getAllSavedPhotosForAntiTheft"),
    DELETE_SAVED_PHOTO("deleteSavedPhotoForAntiTheft"),
    SET_SCREAM_SOUND_FILE_NAME("setScreamSoundFileName"),
    START_ALERT_SOUND("startAlertSound"),
    STOP_ALERT_SOUND("stopAlertSound"),
    SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS("scheduleAntiTheftFeatureActivationNotifications"),
    CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS("cancelAntiTheftScheduledFeatureActivationNotifications"),
    /**
     * NOT_SUPPORTED doubles as the fallback, so the literal "NOT_SUPPORTED" and any unknown name
     * resolve to the same constant.
     */
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): AntiTheftMethods {
            return if (methodName != null) {
                AntiTheftMethods.entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            } else NOT_SUPPORTED
        }
    }
}
