/*
 * The scanner's saved settings, in one private preferences file: the feature switches (on
 * install, on mount, at boot, on download, storage, upload), the last storage-permission state,
 * the last scanner-type query time, the last boot time, the last scan duration, and the values
 * given at initialization (progress interval in ms, upload config).
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class ScanSettings {

    private static final String PREF_FILE = "scan_settings";
    private static final String KEY_ON_INSTALL = "on_install";
    private static final String KEY_ON_MOUNT = "on_mount";
    private static final String KEY_SCAN_AT_BOOT = "scan_at_boot";
    private static final String KEY_ON_DOWNLOAD = "on_download";
    private static final String KEY_SCAN_STORAGE = "scan_storage";
    private static final String KEY_UPLOAD = "upload";
    private static final String KEY_STORAGE_PERMISSION = "storage_permission";
    private static final String KEY_LAST_QUERY_TIME = "last_query_time";
    private static final String KEY_BOOT_TIME = "boot_time";
    private static final String KEY_SCAN_DURATION = "scan_duration";
    private static final String KEY_PROGRESS_INTERVAL = "progress_interval";
    private static final String KEY_UPLOAD_CONFIG = "upload_config";
    private static final long DEFAULT_PROGRESS_INTERVAL = 1000;

    private static ScanSettings sInstance;

    private final SharedPreferences prefs;

    private ScanSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized ScanSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ScanSettings(context);
        }
        return sInstance;
    }

    /**
     * Keeps the progress interval and upload config the configuration names; a null configuration
     * keeps the saved ones.
     */
    public void load(JSONObject configuration) {
        if (configuration == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (configuration.has(KEY_PROGRESS_INTERVAL)) {
            editor.putLong(KEY_PROGRESS_INTERVAL, configuration.optLong(KEY_PROGRESS_INTERVAL, DEFAULT_PROGRESS_INTERVAL));
        }
        JSONObject uploadConfig = configuration.optJSONObject(KEY_UPLOAD_CONFIG);
        if (uploadConfig != null) {
            editor.putString(KEY_UPLOAD_CONFIG, uploadConfig.toString());
        }
        editor.apply();
    }

    public JSONObject getUploadConfig() {
        try {
            return new JSONObject(prefs.getString(KEY_UPLOAD_CONFIG, "{}"));
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    public long getProgressInterval() {
        return prefs.getLong(KEY_PROGRESS_INTERVAL, DEFAULT_PROGRESS_INTERVAL);
    }

    public void saveScanDuration(long duration) {
        prefs.edit().putLong(KEY_SCAN_DURATION, duration).apply();
    }

    public long getLastQueryTime() {
        return prefs.getLong(KEY_LAST_QUERY_TIME, 0);
    }

    public void setLastQueryTime(long time) {
        prefs.edit().putLong(KEY_LAST_QUERY_TIME, time).apply();
    }

    public long getBootTime() {
        return prefs.getLong(KEY_BOOT_TIME, 0);
    }

    public void setBootTime(long time) {
        prefs.edit().putLong(KEY_BOOT_TIME, time).apply();
    }

    private boolean get(String key) {
        return prefs.getBoolean(key, false);
    }

    private void set(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean isOnInstallEnabled() { return get(KEY_ON_INSTALL); }

    public void setOnInstallEnabled(boolean status) { set(KEY_ON_INSTALL, status); }

    public boolean isOnMountEnabled() { return get(KEY_ON_MOUNT); }

    public void setOnMountEnabled(boolean status) { set(KEY_ON_MOUNT, status); }

    public boolean isScanAtBootEnabled() { return get(KEY_SCAN_AT_BOOT); }

    public void setScanAtBootEnabled(boolean status) { set(KEY_SCAN_AT_BOOT, status); }

    public boolean isOnDownloadEnabled() { return get(KEY_ON_DOWNLOAD); }

    public void setOnDownloadEnabled(boolean status) { set(KEY_ON_DOWNLOAD, status); }

    public boolean isScanStorageEnabled() { return get(KEY_SCAN_STORAGE); }

    public void setScanStorageEnabled(boolean status) { set(KEY_SCAN_STORAGE, status); }

    public boolean isUploadEnabled() { return get(KEY_UPLOAD); }

    public void setUploadEnabled(boolean status) { set(KEY_UPLOAD, status); }

    public boolean getStoragePermissionState() { return get(KEY_STORAGE_PERMISSION); }

    public void setStoragePermissionState(boolean status) { set(KEY_STORAGE_PERMISSION, status); }
}
