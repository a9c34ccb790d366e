/*
 * The user's and the device's settings for the protection monitors, kept in the private
 * "app_settings" preferences of the AppContext: switches (paused, disabled, SMS monitoring,
 * battery optimization, permission collection), package lists (ignored, excluded, allowed,
 * exempt, blocked, no-ttl), the boot count and boot time and an install id made on first use.
 * Package facts (system app, installed, APK path) and permission facts are read from the
 * PackageManager on every call. AppContext.getInstance must have run before the first use.
 */
package boot;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class AppSettings {
    public static AppSettings instance;

    public final AppContext context;
    public final SharedPreferences prefs;

    @NonNull
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(AppContext.requireInstance());
        }
        return instance;
    }

    public AppSettings(@NonNull AppContext context) {
        this.context = context;
        this.prefs = context.getPreferences("app_settings");
    }

    public boolean inSet(@NonNull String key, @Nullable String packageName) {
        return packageName != null && prefs.getStringSet(key, Collections.emptySet()).contains(packageName);
    }

    // switches

    public boolean isPaused() {
        return prefs.getBoolean("paused", false);
    }

    public boolean isDisabled() {
        return prefs.getBoolean("disabled", false);
    }

    public boolean isSmsMonitoringEnabled() {
        return prefs.getBoolean("sms_monitoring", true);
    }

    public boolean isBatteryOptimizationSkipped() {
        return prefs.getBoolean("skip_battery_optimization", false);
    }

    public boolean isPermissionCollectionDisabled() {
        return prefs.getBoolean("permission_collection_disabled", false);
    }

    // packages

    /**
     * This app's own package: the monitors never report on it.
     */
    @NonNull
    public String getIgnoredPackage() {
        return context.getPackageName();
    }

    public boolean isPackageIgnored(@Nullable String packageName) {
        return getIgnoredPackage().equals(packageName) || inSet("ignored_packages", packageName);
    }

    public boolean isIgnoredPackage(@Nullable String packageName) {
        return isPackageIgnored(packageName);
    }

    public boolean isExcludedPackage(@Nullable String packageName) {
        return inSet("excluded_packages", packageName);
    }

    public boolean isExcluded(@Nullable String packageName) {
        return isExcludedPackage(packageName);
    }

    public boolean isAllowed(@Nullable String packageName) {
        return inSet("allowed_packages", packageName);
    }

    public boolean isExempt(@Nullable String packageName) {
        return inSet("exempt_packages", packageName);
    }

    public boolean isBlocked(@Nullable String packageName) {
        return inSet("blocked_packages", packageName);
    }

    /**
     * Packages whose cloud answer is kept without a time to live.
     */
    public boolean hasNoTtl(@Nullable String packageName) {
        return inSet("no_ttl_packages", packageName);
    }

    /**
     * A package is tracked while it is installed.
     */
    public boolean isPackageTracked(@Nullable String packageName) {
        return packageName != null && context.getPackageInfo(packageName) != null;
    }

    public boolean isSystemApp(@Nullable String packageName) {
        ApplicationInfo info = getApplicationInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Nullable
    public String getApkPath(@Nullable String packageName) {
        ApplicationInfo info = getApplicationInfo(packageName);
        return info != null ? info.sourceDir : null;
    }

    @Nullable
    public ApplicationInfo getApplicationInfo(@Nullable String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * This app's label as the launcher shows it.
     */
    @NonNull
    public String getAppLabel() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // permissions

    /**
     * The SMS permissions the SMS sensors read messages with.
     */
    public boolean hasPermissions() {
        return context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A permission the system rates dangerous (runtime); an unknown permission is not.
     */
    public boolean isSensitivePermission(@Nullable String permission) {
        if (permission == null) {
            return false;
        }
        try {
            PermissionInfo info = context.getPackageManager().getPermissionInfo(permission, 0);
            return info.getProtection() == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // boot

    public int getBootCount() {
        return prefs.getInt("boot_count", 0);
    }

    public void setBootCount(int count) {
        prefs.edit().putInt("boot_count", count).apply();
    }

    /**
     * Wall-clock time of the last boot, as recorded by onBoot, or worked out from the clocks when
     * none is recorded.
     */
    public long getBootTime() {
        return prefs.getLong("boot_time", System.currentTimeMillis() - SystemClock.elapsedRealtime());
    }

    public void onBoot() {
        prefs.edit().putLong("boot_time", System.currentTimeMillis() - SystemClock.elapsedRealtime()).apply();
    }

    // ids and conversions

    @NonNull
    public synchronized String getId() {
        String id = prefs.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }

    /**
     * Base64 of the UTF-8 bytes, so the value travels in JSON unchanged whatever it holds.
     */
    @Nullable
    public String encodeValue(@Nullable String value, @NonNull AppContext appContext) {
        if (value == null) {
            return null;
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @NonNull
    public String[] toArray(@NonNull Collection<String> values) {
        return values.toArray(new String[0]);
    }

    @NonNull
    public String[] toStringArray(@NonNull Collection<String> values) {
        return toArray(values);
    }

    /**
     * Drops null and empty names.
     */
    @NonNull
    public String[] filterPackages(@NonNull Collection<String> names) {
        List<String> kept = new ArrayList<>();
        for (String name : names) {
            if (name != null && !name.isEmpty()) {
                kept.add(name);
            }
        }
        return kept.toArray(new String[0]);
    }

    /**
     * Same keys with equal values, nested objects and arrays compared the same way, whatever the
     * key order.
     */
    public boolean sameJson(@Nullable JSONObject a, @Nullable JSONObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length() != b.length()) {
            return false;
        }
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!b.has(key) || !sameValue(a.opt(key), b.opt(key))) {
                return false;
            }
        }
        return true;
    }

    public boolean sameValue(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return sameJson((JSONObject) a, (JSONObject) b);
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            for (int i = 0; i < x.length(); i++) {
                if (!sameValue(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }
}
