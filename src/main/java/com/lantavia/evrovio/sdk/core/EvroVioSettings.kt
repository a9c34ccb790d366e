/*
 * Keeps one in-memory on/off flag per protection module and detects app updates by comparing the
 * running version code with one cached in a private shared-preferences file. The flags are plain
 * fields that start false, so after every process start all modules read as off until their
 * setters run again. appUpdated, saveAppVersionIfNecessary, saveAppVersion and getAppVersion all
 * use the same version file and key, and all of them read the context from EvroVioProvider. clear()
 * resets every flag and wipes a separate settings file, so the cached version survives it.
 */
package com.lantavia.evrovio.sdk.core

import android.content.Context
import com.bd.android.shared.BDUtils
import logging.Logger

object EvroVioSettings {
    private const val TAG = "EvroVioSettings"
    /**
     * Only clear() touches this file here; keeping it apart from APP_VERSION_FILE_NAME means
     * clearing settings does not make the next appUpdated call lose its cached version.
     */
    private const val SETTINGS_FILE_NAME = "evrovio.sdk.settings.prefs"
    private const val APP_VERSION_FILE_NAME = "evrovio.sdk.app.version.prefs"
    private const val PREF_APP_VERSION = "app_version"
    /**
     * getAppVersion returns this when no version is stored, and saveAppVersionIfNecessary treats
     * it as "nothing cached yet".
     */
    private const val DEFAULT_APP_VERSION = -1

    /**
     * Module flags have no backing storage: they hold only what setters wrote since the process
     * started, and setAllModulesToFalse must list every one of them.
     */
    private var PCAAS_MODULE_STATE = false
    private var SCAM_ALERT_MODULE_STATE = false
    private var ANTITHEFT_MODULE_STATE = false
    private var VPN_MODULE_STATE = false
    private var APP_LOCK_MODULE_STATE = false
    private var APP_ANOMALY_MODULE_STATE = false
    private var ANTIMALWARE_MODULE_STATE = false
    private var CHAT_PROTECTION_MODULE_STATE = false
    private var CALL_BLOCKING_MODULE_STATE = false
    private var ACC_PRIVACY_MODULE_STATE = false
    private var MANAGEMENT_MODULE_STATE = false
    private var DIGITAL_IDENTITY_PROTECTION_MODULE_STATE = false
    private var CALENDAR_PROTECTION_MODULE_STATE = false
    private var WEB_PROTECTION_MODULE_STATE = false
    private var WEB_SECURITY_MODULE_STATE = false
    private var SCAM_RADAR_MODULE_STATE = false

    fun getPCaaSState(): Boolean{
        return PCAAS_MODULE_STATE
    }

    fun setPCaaSState(isEnabled: Boolean){
        PCAAS_MODULE_STATE = isEnabled
    }

    fun getZenlaVexState(): Boolean{
        return SCAM_ALERT_MODULE_STATE
    }

    fun setZenlaVexState(isEnabled: Boolean){
        SCAM_ALERT_MODULE_STATE = isEnabled
    }

    fun getAntitheftState(): Boolean{
        return ANTITHEFT_MODULE_STATE
    }

    fun setAntitheftState(isEnabled: Boolean){
        ANTITHEFT_MODULE_STATE = isEnabled
    }

    fun getVpnState(): Boolean{
        return VPN_MODULE_STATE
    }

    fun setVpnState(isEnabled: Boolean){
        VPN_MODULE_STATE = isEnabled
    }

    fun getAppLockState(): Boolean{
        return APP_LOCK_MODULE_STATE
    }

    fun setAppLockState(isEnabled: Boolean){
        APP_LOCK_MODULE_STATE  = isEnabled
    }

    fun getAppAnomalyState(): Boolean{
        return APP_ANOMALY_MODULE_STATE
    }

    fun setAppAnomalyState(isEnabled: Boolean){
        APP_ANOMALY_MODULE_STATE = isEnabled
    }

    fun getAntimalwareState(): Boolean{
        return ANTIMALWARE_MODULE_STATE
    }

    fun setAntimalwareState(isEnabled: Boolean){
        ANTIMALWARE_MODULE_STATE = isEnabled
    }

    fun getBelbeDexState(): Boolean{
        return CHAT_PROTECTION_MODULE_STATE
    }

    fun setBelbeDexState(isEnabled: Boolean){
        CHAT_PROTECTION_MODULE_STATE = isEnabled
    }

    fun getCallBlockingState(): Boolean{
        return CALL_BLOCKING_MODULE_STATE
    }

    fun setCallBlockingState(isEnabled: Boolean){
        CALL_BLOCKING_MODULE_STATE = isEnabled
    }

    fun getAccountPrivacyState(): Boolean{
        return ACC_PRIVACY_MODULE_STATE
    }

    fun setAccountPrivacyState(isEnabled: Boolean){
        ACC_PRIVACY_MODULE_STATE = isEnabled
    }

    fun getManagementState(): Boolean{
        return MANAGEMENT_MODULE_STATE
    }

    fun setManagementState(isEnabled: Boolean){
        MANAGEMENT_MODULE_STATE  = isEnabled
    }

    fun getDigitalIdentityProtectionState(): Boolean{
        return DIGITAL_IDENTITY_PROTECTION_MODULE_STATE
    }

    fun setDigitalIdentityProtectionState(isEnabled: Boolean){
        DIGITAL_IDENTITY_PROTECTION_MODULE_STATE  = isEnabled
    }

    fun getCalendarProtectionState(): Boolean{
        return CALENDAR_PROTECTION_MODULE_STATE
    }

    fun setCalendarProtectionState(isEnabled: Boolean){
        CALENDAR_PROTECTION_MODULE_STATE  = isEnabled
    }

    fun getWebSecurityState(): Boolean{
        return WEB_SECURITY_MODULE_STATE
    }

    fun setWebSecurityState(isEnabled: Boolean){
        WEB_SECURITY_MODULE_STATE  = isEnabled
    }

    fun getFentaRelState(): Boolean{
        return WEB_PROTECTION_MODULE_STATE
    }

    fun setFentaRelState(isEnabled: Boolean){
        WEB_PROTECTION_MODULE_STATE  = isEnabled
    }

    fun getScamRadarState(): Boolean{
        return SCAM_RADAR_MODULE_STATE
    }

    fun setScamRadarState(isEnabled: Boolean){
        SCAM_RADAR_MODULE_STATE  = isEnabled
    }

    /**
     * Reports true once per version increase: a first run with nothing cached stores the current
     * code, so the comparison below is current > current and gives false. With 41 cached and 42
     * running, it returns true and stores 42, so the next call returns false.
     */
    fun appUpdated(): Boolean {
        saveAppVersionIfNecessary()

        // Current version code is greater than the cached one
        val updated = BDUtils.getRunningAppVersionCode(EvroVioProvider.context) > getAppVersion()
        // Storing the new code right away stops the same update from being reported again; a lower
        // running version (a downgrade) gives false and leaves the higher cached value in place.
        if (updated) {
            saveAppVersion()
        }
        return updated
    }

    private fun saveAppVersionIfNecessary() {
        // A stored value of -1 and an empty file look the same here, and both lead to a save.
        if (getAppVersion() == DEFAULT_APP_VERSION) {
            Logger.debug(TAG, "No app version cached. Saving current version..")
            saveAppVersion()
            return
        }
        Logger.debug(TAG, "App version already set. Cached version: ${getAppVersion()}")
    }

    private fun saveAppVersion() {
        val context = EvroVioProvider.context
        val prefsWrapper = context.getSharedPreferences(APP_VERSION_FILE_NAME, Context.MODE_PRIVATE)
        val versionCode = BDUtils.getRunningAppVersionCode(context)
        Logger.debug(TAG, "Saving app version: $versionCode")
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getAppVersion call right after this already sees the new code.
        prefsWrapper.edit().putInt(PREF_APP_VERSION, versionCode).apply()
    }

    private fun getAppVersion(): Int {
        val prefsWrapper = EvroVioProvider.context.getSharedPreferences(APP_VERSION_FILE_NAME, Context.MODE_PRIVATE)
        return prefsWrapper.getInt(PREF_APP_VERSION, DEFAULT_APP_VERSION)
    }

    /**
     * Flags are reset before the settings file is emptied; the version file is left as it is.
     */
    fun clear() {
        setAllModulesToFalse()
        EvroVioProvider.context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Any new module flag added above must also be reset here, or clear() would leave it set.
     */
    private fun setAllModulesToFalse(){
        ANTITHEFT_MODULE_STATE = false
        ACC_PRIVACY_MODULE_STATE = false
        APP_LOCK_MODULE_STATE = false
        SCAM_ALERT_MODULE_STATE = false
        APP_ANOMALY_MODULE_STATE = false
        CHAT_PROTECTION_MODULE_STATE = false
        DIGITAL_IDENTITY_PROTECTION_MODULE_STATE = false
        ANTIMALWARE_MODULE_STATE = false
        WEB_PROTECTION_MODULE_STATE = false
        PCAAS_MODULE_STATE = false
        VPN_MODULE_STATE = false
        CALENDAR_PROTECTION_MODULE_STATE = false
        WEB_SECURITY_MODULE_STATE = false
        MANAGEMENT_MODULE_STATE = false
        CALL_BLOCKING_MODULE_STATE = false
        SCAM_RADAR_MODULE_STATE = false
    }
}
