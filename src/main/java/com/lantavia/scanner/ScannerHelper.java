/*
 * Keeps scanner-selection state in one private preferences file and exchanges it with the cloud.
 * persistScanStarted increments a counter and persistScanStopped decrements it, guarded by
 * scanCounterMutex, which lets startup detect scans that never finished. The last engine version
 * seen is stored beside the counter for fallback reports. queryScannerToUseSync sends device
 * details and stores the engine the cloud picks under the key that saveScannerToUse and
 * getScannerToUse share, while reportFallbackSync sends a JSON report with an optional exception
 * chain. Both cloud calls block, so the reportFallback variants run them on new threads.
 */
package com.lantavia.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.falx.BDAVSDK;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import time.Clock;
import cloud.CloudClient;
import cloud.CloudEncoder;
import cloud.CloudResponse;

public class ScannerHelper {

    private static final boolean DEBUG = false;
    /**
     * Returned by getScannerToUse when no type has been stored.
     */
    public static final int DEFAULT_SCANNER = ScannerHelper.USE_FALX_SCANNER;
    private final static String TAG = ScannerHelper.class.getSimpleName();

    public final static int USE_SCANNER_UNDECIDED = -1;
    public final static int USE_LEGACY_SCANNER = 0;
    public final static int USE_FALX_SCANNER = 1;
    @IntDef({USE_LEGACY_SCANNER, USE_FALX_SCANNER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScannerToUse {
    }

    // Controls what scanner we should be using - among other things
    public static final String SCANNER_PREF_FILE = "scanner_to_use.xml";
    public static final String KEY_SCAN_COUNTER = "key_scan_counter";
    public static final String KEY_SCANNER_TYPE = "key_scanner";
    public static final String KEY_BDCORE_VERISON = "key_bdcore_version";
    public static final String SCANNER_LEGACY = "legacy";
    public static final String SCANNER_FALX = "falx";


    // mutex for incomplete scans prefs
    private static final Object scanCounterMutex = new Object();

    /**
     * Copies Build.SUPPORTED_ABIS, in the platform's order of preference, into a JSON array used
     * by both cloud payloads.
     */
    private static JSONArray getCPUABI() {
        JSONArray ret = new JSONArray();

        String[] abis = Build.SUPPORTED_ABIS;
        for (String abi : abis) {
            ret.put(abi);
        }

        return ret;
    }

    /**
     * A value above zero means scans were started but not stopped, for example 1 after a process
     * died mid-scan.
     */
    public static int getIncompleteScans(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            return prefs.getInt(ScannerHelper.KEY_SCAN_COUNTER, 0);
        }
    }

    /**
     * Null when no scan has ever recorded a version.
     */
    private static String getLastBDCoreVersionUsed(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            return prefs.getString(KEY_BDCORE_VERISON, null);
        }
    }

    public static @ScannerToUse
    int getScannerToUse(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_SCANNER_TYPE, DEFAULT_SCANNER);
    }

    /**
     * Recurses down the cause chain, nesting each cause under "c". For a RuntimeException wrapping
     * an IOException, the result holds the outer class name, message and stack lines, with the
     * IOException's own object nested inside. A null throwable yields null, so callers can omit
     * the field.
     */
    private static JSONObject jsonifyException(Throwable e) throws JSONException {
        if (e == null) {
            return null;
        }

        JSONObject jsonException = new JSONObject();
        jsonException.put("n", e.getClass().getName());
        jsonException.put("m", e.getMessage());

        StackTraceElement[] stack = e.getStackTrace();
        if (stack != null) {
            JSONArray jsonStack = new JSONArray();
            for (StackTraceElement element : stack) {
                jsonStack.put(element.toString());
            }
            jsonException.put("s", jsonStack);
        }

        JSONObject jsonCause = jsonifyException(e.getCause());
        if (jsonCause != null) {
            jsonException.put("c", jsonCause);

        }
        return jsonException;
    }

    /**
     * Called when a scan begins. The version is only replaced when a non-empty one is given, so an
     * empty argument keeps the previous value.
     */
    public static void persistScanStarted(@NonNull Context context, String bdcoreVersion) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            int numScans = prefs.getInt(ScannerHelper.KEY_SCAN_COUNTER, 0);
            numScans++;
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt(ScannerHelper.KEY_SCAN_COUNTER, numScans);
            if (bdcoreVersion != null && !bdcoreVersion.isEmpty())
                prefsEditor.putString(KEY_BDCORE_VERISON, bdcoreVersion);
            prefsEditor.apply();
        }
    }

    /**
     * Each start must be matched by exactly one stop, since the counter is simply decremented. An
     * unmatched stop leaves it below zero, which Scanner's startup check, testing for a count
     * above zero, treats as no incomplete scans.
     */
    public static void persistScanStopped(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            int numScans = prefs.getInt(ScannerHelper.KEY_SCAN_COUNTER, 0);
            numScans--;
            prefs.edit().putInt(ScannerHelper.KEY_SCAN_COUNTER, numScans).apply();
        }
    }

    @SuppressLint("CommitPrefEdits")
    public static void queryScannerToUseSync(@NonNull Context context, ICrashReporter reporter) {

        JSONObject queryPayload = new JSONObject();

        // Computed once and sent in lower case; the payload omits it when null.
        String deviceId = BDUtils.getDeviceIDmd5(context, true);


        try {
            // 1. add device id
            if (deviceId != null) queryPayload.put("d", deviceId.toLowerCase(Locale.ENGLISH));

            // 2. add supported ABIS
            queryPayload.put("a", ScannerHelper.getCPUABI());
            // 3. add version of app
            queryPayload.put("v", BDUtils.getRunningAppVersionCode(context));
            // 4. add calling pkg name
            queryPayload.put("p", context.getPackageName());
            // 5.add falx engine version

            String falxVersion = BDAVSDK.getVersion();

            BDUtils.logDebugInfo(TAG, "queryScannerToUseSync: getFalxVersion=" + falxVersion);
            queryPayload.put("fv", falxVersion);

            queryPayload.put("dm", android.os.Build.MODEL);
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
            BDUtils.reportToFirebase(reporter, e);
            return;
        }

        BDUtils.logDebugInfo("Nimbus", "queryScannerToUseSync : " + queryPayload.toString());
        // Sending our data
        CloudResponse response = CloudClient.send(
                context,
                new byte[][]{
                        CloudEncoder.encodeQuery(queryPayload.toString().getBytes())
                },
                CloudClient.getApiKey().getBytes(),
                CloudClient.getHeaders(context)
        );

        JSONObject cloudAnswer = null;
        // Only the first data element of an HTTP 200 response is parsed. Any other status leaves
        // cloudAnswer null and the stored choice unchanged.
        if (response.status == HttpURLConnection.HTTP_OK) {
            cloudAnswer = CloudResponse.parse(response.data[0]);
        } else {
            BDUtils.reportToFirebase(reporter, new RuntimeException("error on cloud query, not taking any decision, error=" + response.status));
        }

        if (cloudAnswer != null) {

            int scannerToUse = cloudAnswer.optInt("f", -1);

            // The last query time only advances when the answer names an engine, so without one
            // the daily throttle in Scanner lets the next refresh query again.
            if (scannerToUse != -1) {

                // Any value other than USE_LEGACY_SCANNER is logged as falx and stored without
                // range checking.
                BDUtils.logDebugInfo("INS", "cloud says to use scanner: " + (scannerToUse == USE_LEGACY_SCANNER ? "legacy" : "falx"));

                context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE)
                        .edit()
                        .putInt(KEY_SCANNER_TYPE, scannerToUse)
                        .apply();
                ScanSettings.getInstance(context).setLastQueryTime(Clock.now());

            }
            // Receives every parsed answer, whether or not it contained an engine choice.
            BDAVSDK.handleCtrl(context, cloudAnswer, reporter);
        } else {
            BDUtils.logDebugInfo("INS", "error on cloud query, not taking any decision.");
        }
    }


    public static void reportFallback(@NonNull Context context, Throwable e, String filePathFailed, ICrashReporter reporter) {
        // The version is passed as null, so reportFallbackSync falls back to the last version
        // persisted by persistScanStarted.
        Thread nt = new Thread(() -> reportFallbackSync(context, null, e, filePathFailed, reporter));
        nt.start();
    }

    public static void reportFallbackAsync(@NonNull Context context, ICrashReporter reporter) {
        // Used at startup for scans left incomplete, where no exception or failed path is
        // available, so the report carries neither.
        Thread nt = new Thread(() -> reportFallbackSync(context, null, null, null, reporter));
        nt.start();
    }

    public static void reportFallbackSync(@NonNull Context context, String bdcoreVersion, Throwable e, String filePathFailed, ICrashReporter reporter) {
        BDUtils.logDebugDebug("fallback", "reporting fallback");

        JSONObject report = new JSONObject();
        try {
            // 0. sanitize data
            if (bdcoreVersion == null || bdcoreVersion.isEmpty()) {
                // The version is taken from the argument first, then from the one stored by
                // persistScanStarted, and finally from a fixed placeholder text.
                bdcoreVersion = getLastBDCoreVersionUsed(context);
                if (bdcoreVersion == null)
                    bdcoreVersion = "unknown bdcore version";
            }

            // Built before the report fields, so a JSONException from the exception chain also
            // aborts the whole report.
            JSONObject jsonException = ScannerHelper.jsonifyException(e);
            JSONArray jsonAbi = ScannerHelper.getCPUABI();

            // 1. add app version
            report.put("av", context.getApplicationContext().getPackageName() + "_" + BDUtils.getRunningAppVersionCode(context));
            // 2. add failed on file
            report.putOpt("m", filePathFailed);
            // 3. add time
            report.put("t", System.currentTimeMillis());
            // 4. add bdcore version
            report.put("v", bdcoreVersion);
            // 6. add device id
            String deviceId = BDUtils.getDeviceIDmd5(context, true);
            if (deviceId != null) report.put("d", deviceId.toLowerCase(Locale.ENGLISH));
            // 5. add supported ABIS
            report.put("a", jsonAbi);
            // 5.add falx engine version

            String falxVersion = BDAVSDK.getVersion();

            BDUtils.logDebugInfo(TAG, "reportFallbackSync: getFalxVersion=" + falxVersion);
            report.put("fv", falxVersion);

            report.put("dm", android.os.Build.MODEL);
            report.put("os", Build.VERSION.SDK_INT);

            if (jsonException != null)
                report.put("ex", jsonException);
        } catch (JSONException ex) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(ex));
            BDUtils.reportToFirebase(reporter, ex);
            return;
        }

        CloudResponse response = CloudClient.send(
                context,
                new byte[][]{
                        CloudEncoder.encodeReport(report.toString().getBytes())
                },
                CloudClient.getApiKey().getBytes(),
                CloudClient.getHeaders(context)
        );

        // A successful answer is parsed but its content is not used; failures are reported with
        // both status and message.
        if (response.status == HttpURLConnection.HTTP_OK) {
            CloudResponse.parse(response.data[0]);
        } else {
            BDUtils.reportToFirebase(reporter, new RuntimeException("reportFallbackSync cloud said ERROR(" + response.status + "): " + response.message));
            BDUtils.logDebugDebug("fallback", "cloud said ERROR(" + response.status + "): " + response.message);
        }
    }

    /**
     * Called from Scanner after an incomplete count has been logged, so each interrupted batch is
     * reported once.
     */
    public static void resetIncompleteScans(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            prefs.edit().putInt(ScannerHelper.KEY_SCAN_COUNTER, 0).apply();
        }
    }

    /**
     * Written without scanCounterMutex. Scanner calls this on every refresh not forced to legacy,
     * so it overwrites any cloud choice saved earlier.
     */
    public static void saveScannerToUse(@NonNull Context context, @ScannerToUse int scannerToUse) {
        context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_SCANNER_TYPE, scannerToUse)
                .apply();
    }

}
