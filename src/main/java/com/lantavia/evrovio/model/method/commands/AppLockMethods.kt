/*
 * Resolves app lock method names to AppLockMethods constants by exact methodName match, with
 * NOT_SUPPORTED for null or unknown input.
 */
package com.lantavia.evrovio.model.method.commands

enum class AppLockMethods(val methodName: String) {
    IS_PIN_SET("isPinSet"),
    SET_PIN("setPin"),
    LOCK_APP("lockApp"),
    UNLOCK_APP("unlockApp"),
    IS_ANY_APP_LOCKED("isAnyAppLocked"),
    GET_ALL_APPS("getAllApps"),
    SET_LOCK_MODE("setLockMode"),
    GET_LOCK_MODE("getLockMode"),
    SET_USE_RANDOM_KEYBOARD_STATUS("setUseRandomKeyboardStatus"),
    GET_USE_RANDOM_KEYBOARD_STATUS("getUseRandomKeyboardStatus"),
    SET_SMART_WIFI_STATUS("setSmartWifiStatus"),
    GET_SMART_WIFI_STATUS("getSmartWifiStatus"),
    IS_CURRENT_WIFI_TRUSTED("isCurrentWifiTrusted"),
    ADD_CURRENT_WIFI_TRUSTED("addCurrentWifiTrusted"),
    REMOVE_CURRENT_WIFI_TRUSTED("removeCurrentWifiTrusted"),
    GET_CURRENT_WIFI_SSID("getCurrentWifiSsid"),
    ADD_TRUSTED_WIFI("addTrustedWifi"),
    REMOVE_TRUSTED_WIFI("removeTrustedWifi"),
    GET_TRUSTED_WIFIS("getTrustedWifis"),
    ADD_TRUSTED_BLUETOOTH_DEVICE("addTrustedBluetoothDevice"),
    GET_BLUETOOTH_DEVICES("getBluetoothDevices"),
    GET_SMART_BLUETOOTH_STATUS("getSmartBluetoothStatus"),
    REMOVE_TRUSTED_BLUETOOTH_DEVICE("removeTrustedBluetoothDevice"),
    SET_SMART_BLUETOOTH_STATUS("setSmartBluetoothStatus"),
    SET_SNAP_PHOTO_STATUS("setSnapPhotoStatus"),
    GET_SNAP_PHOTO_STATUS("getSnapPhotoStatus"),
    GET_ALL_SAVED_PHOTOS("getAllSavedPhotos"),
    DELETE_SAVED_PHOTO("deleteSavedPhoto"),
    SET_USE_BIOMETRICS("setUseBiometrics"),
    GET_USE_BIOMETRICS("getUseBiometrics"),
    SET_UPLOAD_PHOTO_STATUS("setUploadPhotoStatus"),
    GET_UPLOAD_PHOTO_STATUS("getUploadPhotoStatus"),
    GET_MISSING_PERMISSIONS("getMissingPermissionsForAppLock"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): AppLockMethods {
            return if (methodName != null) {
                AppLockMethods.entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            } else NOT_SUPPORTED
        }
    }
}
