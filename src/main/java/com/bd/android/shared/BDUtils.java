/*
 * Shared helpers of the Bitdefender-side libraries: device and app facts (ids, version, install
 * source, device type, locale, connectivity, root), debug logging that only writes to logcat in a
 * debug build or while verbose logging is switched on (errors are always written), and the
 * breadcrumbs and reports handed to a crash reporter.
 */
package com.bd.android.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.crash.ICrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;

public class BDUtils {
    public static final boolean DEBUG = false;
    public static final String UNKNOWN = "unknown";

    /**
     * Switched by setVerboseLogging; held in memory only.
     */
    public static volatile boolean verboseLogging = false;

    public enum AdvancedProtectionState { ENABLED, DISABLED, NOT_SUPPORTED }

    public static class Permissions {
        /**
         * Tells the app, by a broadcast limited to its own package, that a permission it needed
         * was found granted or missing.
         */
        public static void broadcastEvent(@NonNull Context context, @NonNull String permission, boolean granted, @Nullable Bundle extras) {
            Intent intent = new Intent(context.getPackageName() + ".PERMISSION_EVENT");
            intent.setPackage(context.getPackageName());
            intent.putExtra("permission", permission);
            intent.putExtra("granted", granted);
            if (extras != null) {
                intent.putExtras(extras);
            }
            context.sendBroadcast(intent);
        }
    }

    // logging

    public static boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public static void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public static void logToLogcat(int level, String tag, String message) {
        Log.println(level, tag, String.valueOf(message));
    }

    public static void logDebugVerbose(String tag, String message) {
        if (DEBUG || verboseLogging) logToLogcat(Log.VERBOSE, tag, message);
    }

    public static void logDebugDebug(String tag, String message) {
        if (DEBUG || verboseLogging) logToLogcat(Log.DEBUG, tag, message);
    }

    public static void logDebugInfo(String tag, String message) {
        if (DEBUG || verboseLogging) logToLogcat(Log.INFO, tag, message);
    }

    public static void logDebugError(String tag, String message) {
        logToLogcat(Log.ERROR, tag, message);
    }

    public static void logToFirebase(@Nullable ICrashReporter reporter, String message) {
        if (reporter != null) {
            reporter.log(message);
        }
    }

    public static void reportToFirebase(@Nullable ICrashReporter reporter, @NonNull Throwable throwable) {
        if (reporter != null) {
            reporter.report(throwable);
        }
    }

    /**
     * Reports to the app's crash reporter, when one is set.
     */
    public static void reportToFirebase(@NonNull Throwable throwable) {
        reportToFirebase(SharedUtils.getCrashReporter(), throwable);
    }

    // app

    @Nullable
    public static PackageInfo getOwnPackageInfo(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The version name of the running app, or UNKNOWN.
     */
    @NonNull
    public static String getRunningAppVersionName(@NonNull Context context) {
        PackageInfo info = getOwnPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : UNKNOWN;
    }

    /**
     * The version code of the running app, or -1.
     */
    public static int getRunningAppVersionCode(@NonNull Context context) {
        PackageInfo info = getOwnPackageInfo(context);
        return info != null ? (int) info.getLongVersionCode() : -1;
    }

    /**
     * The package that installed packageName, or null when unknown.
     */
    @Nullable
    public static String getInstallSource(@NonNull Context context, @NonNull String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return context.getPackageManager().getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            return context.getPackageManager().getInstallerPackageName(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The app a push is meant for: the app_id of the connect_target in its "app_fields" extra.
     */
    @Nullable
    public static String getTargetAppId(@Nullable Bundle extras) {
        String appFields = extras != null ? extras.getString("app_fields") : null;
        if (appFields == null) {
            return null;
        }
        try {
            JSONObject target = new JSONObject(appFields).optJSONObject("connect_target");
            return target != null ? target.optString("app_id", null) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    // device

    @SuppressLint("HardwareIds")
    @Nullable
    public static String getAndroidID(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * MD5 of the Android id in hex, upper case when upperCase is set; an empty id is hashed as
     * the empty string.
     */
    @NonNull
    public static String getDeviceIDmd5(@NonNull Context context, boolean upperCase) {
        String id = getAndroidID(context);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((id != null ? id : "").getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(upperCase ? "%02X" : "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * The Wi-Fi interface's hardware address, or null where the system does not give it.
     */
    @Nullable
    public static String getDeviceMacAddress(@NonNull Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) return null;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * The IMEI, or null when the app may not read it.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Nullable
    public static String getIMEI(@NonNull Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getImei() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "tablet" for a screen at least 600dp on its short side, "phone" otherwise.
     */
    @NonNull
    public static String getDeviceType(@NonNull Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    /**
     * The device locale, as "en-US" when asTag is set and "en_US" otherwise; "en" stands in for
     * an empty locale.
     */
    @NonNull
    public static String getNonNullLocaleDevice(boolean asTag) {
        Locale locale = Locale.getDefault();
        String s = asTag ? locale.toLanguageTag() : locale.toString();
        return s == null || s.isEmpty() || "und".equals(s) ? "en" : s;
    }

    public static boolean isInternetOn(@Nullable Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * True when an su binary is found in one of the usual places.
     */
    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * The Advanced Protection mode of the device; NOT_SUPPORTED below Android 16 (API 36) or when
     * the system gives no answer.
     */
    @NonNull
    public static AdvancedProtectionState isAdvancedProtectionEnabled(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < 36) {
            return AdvancedProtectionState.NOT_SUPPORTED;
        }
        try {
            Object manager = context.getSystemService("advanced_protection");
            if (manager == null) return AdvancedProtectionState.NOT_SUPPORTED;
            boolean enabled = (Boolean) manager.getClass().getMethod("isAdvancedProtectionEnabled").invoke(manager);
            return enabled ? AdvancedProtectionState.ENABLED : AdvancedProtectionState.DISABLED;
        } catch (Exception e) {
            return AdvancedProtectionState.NOT_SUPPORTED;
        }
    }
}
