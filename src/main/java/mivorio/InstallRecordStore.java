/*
 * What was recorded when a package was installed or updated: its installer and the install and
 * update times (wall clock from the PackageInfo, plus the time since boot and the boot count when
 * the install was seen). One JSON object per package in the LAMBADA_INSTALL_RECORDS preferences.
 */
package mivorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.AppContext;
import packages.PackageId;

public class InstallRecordStore {
    private static final String PREFS_NAME = "LAMBADA_INSTALL_RECORDS";

    private static InstallRecordStore instance;

    private final SharedPreferences prefs;

    public InstallRecordStore(@NonNull Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InstallRecordStore getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new InstallRecordStore(context);
        }
        return instance;
    }

    public static class InstallTimes {
        public final long installTime;
        public final long updateTime;
        public final long installRealtime;
        public final long installBootCount;

        public InstallTimes(long installTime, long updateTime, long installRealtime, long installBootCount) {
            this.installTime = installTime;
            this.updateTime = updateTime;
            this.installRealtime = installRealtime;
            this.installBootCount = installBootCount;
        }

        public long getInstallTime() {
            return installTime;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public long getInstallRealtime() {
            return installRealtime;
        }

        public long getInstallBootCount() {
            return installBootCount;
        }
    }

    public static class InstallRecord {
        public final String installSource;
        public final boolean userApp;
        public final InstallTimes times;

        public InstallRecord(String installSource, boolean userApp, @NonNull InstallTimes times) {
            this.installSource = installSource;
            this.userApp = userApp;
            this.times = times;
        }
    }

    public InstallRecord getRecord(@NonNull String packageName) {
        String stored = prefs.getString(packageName, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(stored);
            return new InstallRecord(o.isNull("source") ? null : o.optString("source"), o.optBoolean("user"),
                    new InstallTimes(o.optLong("install"), o.optLong("update"), o.optLong("realtime"), o.optLong("boot")));
        } catch (JSONException e) {
            return null;
        }
    }

    public void addRecord(@NonNull AppContext context, @NonNull PackageInfo info, PackageId installer, boolean userApp) {
        int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        try {
            JSONObject o = new JSONObject()
                    .put("source", installer == null ? JSONObject.NULL : installer.toString())
                    .put("user", userApp)
                    .put("install", info.firstInstallTime)
                    .put("update", info.lastUpdateTime)
                    .put("realtime", SystemClock.elapsedRealtime())
                    .put("boot", bootCount);
            prefs.edit().putString(info.packageName, o.toString()).apply();
        } catch (JSONException e) {
            // only plain values are put
        }
    }

    public void removeRecord(@NonNull String packageName) {
        prefs.edit().remove(packageName).apply();
    }
}
