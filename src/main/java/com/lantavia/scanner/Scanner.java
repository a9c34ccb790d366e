/*
 * Holds the process-wide scanning facade: initialize builds one instance, which loads settings and
 * then lets refreshScanner choose between the legacy ScanManager and FalxScanner. The public Scan
 * methods simply forward to whichever engine mScanner holds. The choice combines a static forceV2
 * flag, a temporary revert window opened by fallbackToV2, a daily cloud query on a background
 * thread, and the scanner type stored through ScannerHelper. Feature getters combine a
 * LicenseActivator module check with saved ScanSettings. dispose turns every feature off and
 * clears stored data; a hard dispose also drops the instance, so getInstance throws until
 * initialize runs again.
 */
package com.lantavia.scanner;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.config.IConfigSource;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.scanner.database.PendingScanRepository;
import com.lantavia.scanner.belrero.DBBelreroAdapter;
import com.lantavia.scanner.receiver.PackageChanges;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import time.Clock;
import cloud.CloudClient;
import org.greenrobot.eventbus.EventBus;
import app.scanner.LicenseActivator;
import reporting.ReporterSetup;

public class Scanner {


    /**
     * Static, so it survives instance recreation. Each initialize overload sets it before
     * delegating, so a later call can switch an existing instance to or from the forced legacy
     * engine on its refresh.
     */
    private static boolean forceV2 = false;
    public static final String SCAN_REMOTE_COMMAND_NAME = "scan";
    public static final boolean REVERT_TO_V2_ON_ERROR = true;
    public static final int MAX_APPS_PER_BATCH = 300;
    private static final int DEFAULT_REVERT_INTERVAL = 1;

    private static Scanner sInstance;

    private Context mContext;
    private ScanSettings mSettings;
    private IConfigSource mConfigSource;
    private ICrashReporter mReporter;
    /**
     * Recomputed on every refreshScanner from mTimeLastRevertV2. fallbackToV2 sets it directly,
     * but the engine only changes on the next refresh.
     */
    private boolean mTemporaryUseScanV2 = false;
    /**
     * Zero until fallbackToV2 runs, so the first refresh measures elapsed time from the epoch and
     * never falls inside the revert window.
     */
    private long mTimeLastRevertV2 = 0;

    /**
     * Either a ScanManager or a FalxScanner. Every path through refreshScanner leaves it assigned,
     * and every scan call dereferences it.
     */
    private ScanManager mScanner;

    private Scanner(@NonNull Context context, JSONObject configuration, IConfigSource configSource, ICrashReporter reporter) {
        // The application context is kept so the singleton does not hold on to a shorter-lived
        // Context.
        mContext = context.getApplicationContext();
        mConfigSource = configSource;
        mReporter = reporter;
        mSettings = ScanSettings.getInstance(context);
        mSettings.load(configuration);
        // Settings must be loaded before refreshScanner, which reads the last query time from
        // them.
        refreshScanner();
        ScanReceiver.registerUploadRetry(context);
        Utils.clearResultFiles(context);
    }

    private void clearPendingScanDB() {
        PendingScanRepository pendingScanRepository = PendingScanRepository.getInstance();
        pendingScanRepository.clear();
    }

    private void clearUploadDB() {
        DBBelreroAdapter adapter = DBBelreroAdapter.getInstance();
        adapter.deletePackages();
    }

    public static Collection<String> getAllMountedPaths() {
        return Utils.getAllMountedPaths();
    }

    public static Scanner getInstance() {
        // Null both before the first initialize and after dispose(true).
        if (sInstance == null)
            throw new NotInitializedException(
                    "ScanSDK was called in a receiver while Scanner hasn't been yet initialized. This should be fixed in your code. Either the call to Scanner.initialize() is missing, or it happens too late. It should be called before service is started, generally in your Application onCreate method");
        return sInstance;
    }

    /**
     * Initializes the Scanner object
     * <p>
     * After using this method, the Scanner.getInstance() method will be available
     *
     * @param context the context object
     */
    public static void initialize(@NonNull Context context) {
        forceV2 = false;
        initialize(context, null, null, null);
    }

    public static void initializeLegacy(@NonNull Context context) {
        forceV2 = true;
        initialize(context, null, null, null);
    }

    public static void setServerName(@NonNull String serverName) {
        CloudClient.setServerName(serverName);
    }

    /**
     * Synchronized so concurrent callers create at most one instance. Later calls only re-run the
     * engine choice; they neither re-register receivers nor reload configuration.
     */
    public synchronized static void initialize(@NonNull Context context, JSONObject configuration, IConfigSource configSource, ICrashReporter reporter) {
        if (sInstance == null) {
            // The repositories are created before the Scanner because clearUploadDB and
            // clearPendingScanDB later fetch them through getInstance.
            DBBelreroAdapter.create(context);
            PendingScanRepository.create(context);
            PackageChanges.INSTANCE.registerReceiver(context);
            sInstance = new Scanner(context, configuration, configSource, reporter);
            ReporterSetup.setup(context, reporter);
            ApkFilesListener.Companion.registerApkFilesListener(context);
        } else {
            sInstance.refreshScanner();
        }
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Returns at once when the last successful query is under a day old. Otherwise the blocking
     * cloud call runs on a new thread so initialization is not held up, and its stored result is
     * only seen by a later refresh.
     */
    private void queryScannerToUse(Context context) {
        // only query once a day
        if (Clock.now() - mSettings.getLastQueryTime() < TimeUnit.DAYS.toMillis(1))
            return;

        BDUtils.logDebugDebug("INS", "scheduling scanner use query");
        BDUtils.logToFirebase(mReporter, "scheduling scanner use query");
        new Thread(() -> {
            BDUtils.logDebugDebug("INS", "querying for scanner type");
            BDUtils.logToFirebase(mReporter, "querying for scanner type");
            ScannerHelper.queryScannerToUseSync(context, mReporter);
        }).start();
    }

    private void refreshScanner() {
        // Forcing legacy scanner
        if (forceV2) {
            BDUtils.logDebugDebug("INS", "V2 scanner forced at initialization");
            BDUtils.logToFirebase(mReporter, "V2 scanner forced at initialization");
            // Any existing engine is replaced without checking its type, so every refresh under
            // forceV2 builds a new ScanManager.
            mScanner = new ScanManager(mContext);
            return; // no need to do anything
        }

        // check to see if we left dangling pending scans
        int numScans = ScannerHelper.getIncompleteScans(mContext);
        // ScannerHelper counts scans started but not stopped, so a positive count here means
        // earlier scans never finished. The counter is reset so one interruption is reported once.
        if (numScans > 0) {
            BDUtils.logDebugDebug("INS", "countIncompleteScans = " + numScans + " app got killed during scan ! ");
            BDUtils.logToFirebase(mReporter, "app got killed during scan");
            BDUtils.logToFirebase(mReporter, "countIncompleteScans=" + numScans);
            BDUtils.logToFirebase(mReporter, BDUtils.getDeviceIDmd5(mContext, true).toLowerCase(Locale.ENGLISH));

            ScannerHelper.resetIncompleteScans(mContext);
            // report fallback to V2
            ScannerHelper.reportFallbackAsync(mContext, mReporter);
        } else {
            BDUtils.logDebugDebug("INS", "countIncompleteScans = " + numScans);
        }

        // Despite its name the value is in milliseconds, for example 60000 by default, or 300000
        // when the config source returns 5.
        long minutesToRevertToV2 = mConfigSource != null
                ? TimeUnit.MINUTES.toMillis(mConfigSource.getLong("delta_time_scan_v2"))
                : TimeUnit.MINUTES.toMillis(DEFAULT_REVERT_INTERVAL);

        // If we failed scanning we temporarily revert to v2 depending on user specified remote parameters.
        // Default is 1 minute.
        long timeSinceRevert = Clock.now() - mTimeLastRevertV2;
        // Example: fallbackToV2 at time T and a refresh at T+120000 with a 300000 window gives
        // 120000 <= 300000, so the legacy engine is used. Math.abs also counts a revert time
        // slightly ahead of the clock as recent.
        mTemporaryUseScanV2 = Math.abs(timeSinceRevert) <= minutesToRevertToV2;

        // The query only starts here, and the save just below overwrites the stored type
        // immediately, so the value read afterwards is normally the one written by this method.
        queryScannerToUse(mContext.getApplicationContext());

        if (!mTemporaryUseScanV2) {
            BDUtils.logToFirebase(mReporter, "set FALX scanner");
            ScannerHelper.saveScannerToUse(mContext, 1);
        } else {
            BDUtils.logToFirebase(mReporter, "reverting to legacy scanner");
            ScannerHelper.saveScannerToUse(mContext, 0);
        }
        // Check the scanner to use
        int scannerToUse = ScannerHelper.getScannerToUse(mContext);
        // An existing non-FalxScanner engine is kept as is, so legacy state survives repeated
        // refreshes; a FalxScanner or a missing engine is replaced.
        if (scannerToUse == ScannerHelper.USE_LEGACY_SCANNER) {
            if (mScanner != null && !(mScanner instanceof FalxScanner)) {
                //Already using the legacy scanner, nothing to do here
                BDUtils.logDebugDebug("INS", "already legacy scanner");
                return;
            }
            BDUtils.logDebugDebug("INS", "forcing scanner to use: legacy");
            BDUtils.reportToFirebase(mReporter, new RuntimeException("forcing scanner to use:legacy"));
            mScanner = new ScanManager(mContext);
        } else {
            // Any stored value other than USE_LEGACY_SCANNER leads here. A switch is only reported
            // when an existing legacy engine is replaced; the first creation, with mScanner still
            // null, is silent.
            if (!(mScanner instanceof FalxScanner)) {
                if (mScanner != null) {
                    BDUtils.logDebugDebug("INS", "forcing scanner to use: falx");
                    BDUtils.reportToFirebase(mReporter, new RuntimeException("forcing scanner to use: falx"));
                }
            } else {
                BDUtils.logDebugDebug("INS", "already using falx based scanner");
                return;
            }
            mScanner = new FalxScanner(mContext);
        }
    }

    public boolean GetOnInstallScanStatus() {
        // Each feature getter returns false whenever LicenseActivator rejects its module, whatever
        // the saved setting says.
        if (!LicenseActivator.INSTANCE.moduleOK(8)) {
            return false;
        }
        return mSettings.isOnInstallEnabled();
    }

    public boolean GetOnMountScanStatus() {
        if (!LicenseActivator.INSTANCE.moduleOK(4)) {
            return false;
        }
        return mSettings.isOnMountEnabled();
    }

    public boolean GetScanAtBootStatus() {
        // Uses the same module check as getScanStorageStatus.
        if (!LicenseActivator.INSTANCE.moduleOK(16)) {
            return false;
        }
        return mSettings.isScanAtBootEnabled();
    }

    public void ScanAll(IResponseScan response) {
        mScanner.scanStored(response);
    }

    public void ScanAllPackages(IResponseScan response) {
        mScanner.scanAll(response);
    }

    public void ScanExternalStoragePackage(String packageName, IResponseScan response) {
        mScanner.scanPackage(packageName, response);
    }

    public void ScanInstalledPackage(String filePath, IResponseScan response) {
        mScanner.scanFile(filePath, response);
    }

    public void ScanPackages(ArrayList<String> packageNames, IResponseScan response) {
        mScanner.scanPackages(packageNames, response);
    }

    public void ScanStorage(IResponseScan response) {
        mScanner.scanDeviceApps(response);
    }

    public void SetOnInstallScanStatus(boolean status) {
        if (mContext == null) return;
        mSettings.setOnInstallEnabled(status);
    }

    public void SetOnMountScanStatus(boolean status) {
        if (mContext == null) return;
        mSettings.setOnMountEnabled(status);
    }

    public void SetScanAtBootStatus(boolean status) {
        if (mContext == null) return;
        mSettings.setScanAtBootEnabled(status);
    }

    public void StopScan(IResponseScan response) {
        mScanner.cancelScan(response);
    }


    /**
     * Every dispose turns the settings off and clears both databases. Only a hard dispose also
     * drops the singleton, so after a soft one getInstance still returns the old instance and a
     * later initialize only refreshes its engine.
     */
    public void dispose(boolean hard) {
        ScanReceiver.unregisterUploadRetry(mContext);
        SetOnInstallScanStatus(false);
        SetOnMountScanStatus(false);
        setOnDownloadScanStatus(false);
        SetScanAtBootStatus(false);
        setScanStorageStatus(false);
        setUploadStatus(false);
        clearUploadDB();
        clearPendingScanDB();
        PackageChanges.INSTANCE.unregisterReceiver(mContext);
        ApkFilesListener.Companion.unregisterApkFilesListener();
        if (hard) {
            sInstance = null;
        }
    }

    /**
     * Only records the revert and stores the legacy type. mScanner itself changes on the next
     * refreshScanner, which keeps the legacy engine while the revert window is open.
     */
    public void fallbackToV2(Throwable t, String lastPath) {
        mTemporaryUseScanV2 = true;
        mTimeLastRevertV2 = Clock.now();
        BDAVRevertScan data = new BDAVRevertScan(t, lastPath);
        EventBus.getDefault().post(data);
        BDUtils.logToFirebase(mReporter, "reverting to legacy engine");
        BDUtils.logToFirebase(mReporter, BDUtils.getDeviceIDmd5(mContext, true).toLowerCase(Locale.ENGLISH));
        BDUtils.logToFirebase(mReporter, "last file:" + lastPath);
        // A throwable without a message is replaced by a generic exception in the report.
        if (t.getMessage() == null) {
            BDUtils.reportToFirebase(mReporter, new RuntimeException("reverting to legacy scanner because of an incomplete scan"));
        } else {
            BDUtils.reportToFirebase(mReporter, t);
        }
        SharedUtils.makeToastDebug(mContext, "Fallback to legacy scanner-v2");
        ScannerHelper.saveScannerToUse(mContext, ScannerHelper.USE_LEGACY_SCANNER);
    }

    public Context getContext() {
        return mContext;
    }

    public ICrashReporter getCrashReporter() {
        return mReporter;
    }

    public boolean getOnDownloadScanStatus() {
        if ((!LicenseActivator.INSTANCE.moduleOK(16384))) {
            return false;
        }
        return mSettings.isOnDownloadEnabled();
    }


    public boolean getScanStorageStatus() {
        if (!LicenseActivator.INSTANCE.moduleOK(16)) {
            return false;
        }
        return mSettings.isScanStorageEnabled();
    }

    /**
     * Reports the engine actually held, not the value stored in preferences, which the cloud query
     * may have changed since.
     */
    public int getScannerType() {
        return mScanner instanceof FalxScanner ? ScannerHelper.USE_FALX_SCANNER : ScannerHelper.USE_LEGACY_SCANNER;
    }

    public boolean getStoragePermissionLastState() {
        return mSettings.getStoragePermissionState();
    }

    public boolean getUploadStatus() {
        if (mContext == null) return false;
        BDUtils.logDebugDebug("BELRERO", "SETTING UPLOAD STATUS: " + mSettings.isUploadEnabled());
        return mSettings.isUploadEnabled();
    }

    public boolean hasStoragePermission() {
        return Utils.hasStoragePermission(mContext);
    }

    public void scanDownloadedPackage(String filePath, IResponseScan response) {
        mScanner.scanPackageQuick(filePath, response);
    }

    public void setOnDownloadScanStatus(boolean status) {
        mSettings.setOnDownloadEnabled(status);
    }

    public void setScanStorageStatus(boolean status) {
        if (mContext == null) return;
        mSettings.setScanStorageEnabled(status);
    }

    public void setStoragePermissionLastState(boolean status) {
        mSettings.setStoragePermissionState(status);
    }

    public void setUploadStatus(boolean status) {
        if (mContext == null) return;
        mSettings.setUploadEnabled(status);
    }

    public void startUploadSndFiles() {
        mScanner.uploadPending();
    }

}
