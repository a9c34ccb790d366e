/*
 * Routes every scan request through dispatchScan, which checks readiness (context, network,
 * license) and either answers the callback at once with one failure result per item or forwards a
 * ScanRequestParams over the ScanClient IPC. Full scans (types 5 and 3, from scanStored and
 * scanAll) also try to take the single scanPermit, recording the callback as activeScan with a
 * start time, and start a ProgressTimer that relays the shared progress fields to that callback.
 * onScanFinished closes the loop: it releases the permit and saves the duration only for the
 * active scan, then stops that callback's timer. Results flagged for sending go through
 * queuePackageUpload into the DBBelreroAdapter table that uploadPending drains.
 */
package com.lantavia.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.scanner.LicenseActivator;
import app.scanner.TelemetryMetadataProvider;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.belrero.DBBelreroAdapter;
import com.lantavia.scanner.server.BDScanService;
import com.lantavia.scanner.server.ScanRequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import client.ScanClient;

/**
 * Manages the cloud scanning operations.
 * All results are dispatched by means of an IResponseScan object.
 */

public class ScanManager
{
    /**
     * Always the application Context taken in the constructor, so the manager does not keep an
     * Activity alive.
     */
    public Context context;
    public ScanSettings settings;
    public DBBelreroAdapter dbAdapter;
    public UploadTask uploadTask = null;

    public ScanClient serviceClient; // the main client used for invoking the service IPC
    public long scanStartTime;
    /**
     * Holds one permit at start; dispatchScan takes it for a full scan, and onScanFinished gives
     * it back when the finishing callback is activeScan.
     */
    public Semaphore scanPermit = new Semaphore(1);
    /**
     * The callback that took the permit; only this scan's duration is saved and only its
     * completion releases the permit.
     */
    public IResponseScan activeScan = null;

    // stores a timer calling frequently ResponseScanInProgress for each running cloud scan
    public ConcurrentHashMap<IResponseScan, ProgressTimer> progressTimers = new ConcurrentHashMap<>();
    /**
     * Set true when a scan takes the permit and cleared by cancelScan, so a cancelled run does not
     * save a duration.
     */
    public boolean recordDuration = true;
    /**
     * Sent to callbacks on every progress tick; empty until setScanTag gives a non-null value.
     */
    public String scanTag = "";

    /**
     * Read by every running progress timer; setProgress writes only the current and total counts,
     * not this phase.
     */
    public int progressPhase = 0;
    public int progressCurrent = 0;
    public int progressTotal = 0;

    public void setProgress(int current, int total) {
        progressCurrent = current;
        progressTotal = total;
    }

    public ScanManager(@NonNull Context aContext)
    {
            context = aContext.getApplicationContext();   // use the app Context
            settings = ScanSettings.getInstance(context);
            // getInstance returns null until DBBelreroAdapter.create has run, so create must be
            // called before a ScanManager is built.
            dbAdapter = DBBelreroAdapter.getInstance();
            // Built last because ScanServiceCallback receives this manager, whose context must
            // already be set.
            serviceClient = createServiceClient();
    }

    public ScanClient createServiceClient() {
        return new ScanClient<>(context, new ScanServiceCallback(context, this), BDScanService.class);
    }

    /**
     * Sent as the mode of every request; subclasses can override it.
     */
    public int getScanMode() {
        return 0;
    }

    /**
     * Starts the upload of the packages left in the upload db, if uploading is enabled.
     */
    public void uploadPending()
    {
        if (settings.isUploadEnabled())
        {
            // The UploadTask is made once and reused, so the upload config is read only when the
            // first upload starts.
            if (uploadTask == null) {
                uploadTask = new UploadTask(context, dbAdapter, settings.getUploadConfig());
            }
            uploadTask.startUpload();
        }
    }

    /**
     * Requests a scan of the stored packages.
     * @param aScanResponse listener for receiving the result
     */
    public void scanStored(IResponseScan aScanResponse)
    {
        dispatchScan(5, null, aScanResponse);
    }

    /**
     * Requests a scan of all installed apps.
     * @param aScanResponse listener for receiving the result
     */
    public void scanAll(IResponseScan aScanResponse)
    {
        dispatchScan(3, null, aScanResponse);
    }

    /**
     * Scans a package installed on the device.
     * @param aPackageName the package name to be scanned
     * @param aScanResponse listener for receiving the result
     */
    public void scanPackage(String aPackageName, IResponseScan aScanResponse)
    {
        dispatchScan(2, new ArrayList<>(Arrays.asList(aPackageName)), aScanResponse);
    }

    /**
     * Start a scan for scanning only a file.
     * @param aPackageName the file name to be scanned
     * @param aScanResponse listener for receiving the result
     */
    public void scanFile(String aPackageName, IResponseScan aScanResponse)
    {
        dispatchScan(1, new ArrayList<>(Arrays.asList(aPackageName)), aScanResponse);
    }

    /**
     * Scans all the apps from the list.
     * @param aPackageList list of package names
     * @param aScanResponse listener for receiving the result
     */
    public void scanPackages(ArrayList<String> aPackageList, IResponseScan aScanResponse)
    {
        dispatchScan(6, aPackageList, aScanResponse);
    }

    /**
     * Requests a scan of the apps installed on the device.
     *
     * @param aScanResponse listener for receiving the result
     */
    public void scanDeviceApps(IResponseScan aScanResponse)
    {
        dispatchScan(4, null, aScanResponse);
    }

    /**
     * Cancels a scan based on aScanResponse
     * @param aScanResponse listener for cancelling the result
     */
    public void cancelScan(IResponseScan aScanResponse)
    {
        // Any non-null callback turns off duration saving, even one that is not activeScan; a null
        // callback returns without cancelling anything.
        if (aScanResponse != null) {
            recordDuration = false;
        } else {
            return;
        }

        cancelServiceRequest(aScanResponse);
    }

    /**
     * Adds the given progress timers to the ones of the running cloud scans.
     * @param timers the old progress timer instances
     */
    public void restoreTimers(ConcurrentHashMap<IResponseScan, ProgressTimer> timers) {
        if (timers == null) {
            return;
        }

        // Entries for callbacks that already have a timer are replaced by the given ones.
        progressTimers.putAll(timers);
    }

    /**
     * Adds a scanned package to the upload queue
     * @param aResult the result of the scan for the pkg.
     */
    @SuppressLint("InlinedApi")
    public void queuePackageUpload(ResultInfo aResult)
    {
        if (aResult == null) {
            return;
        }

        // Only results marked snd or sndf and carrying a package name are queued.
        if (!(aResult.snd || aResult.sndf) || aResult.sPackage == null) {
            return;
        }

        if (!settings.isUploadEnabled())
            return;

        boolean isFile = false;
        String pkgName = aResult.sPackage;
        // A leading slash marks a file path rather than a package name; files need storage
        // permission, else a denied-permission event is broadcast and nothing is queued.
        if (pkgName.startsWith("/")) // path
        {
            isFile = true;
            if (!Utils.hasStoragePermission(context)) {
                BDUtils.Permissions.broadcastEvent(context, Manifest.permission.READ_EXTERNAL_STORAGE, false, null);
                return;
            }
        }
        // The path from the result wins; a package with no path falls back to its APK path, while
        // a file with no path is not queued at all.
        String fullPath = aResult.sPath;
        if (fullPath == null)
        {
            if (!isFile)
            {
                fullPath = Utils.getApkPathFromPackageName(context, pkgName);
            }
        }

        if (fullPath != null)
        {
            // isFile is stored as 1 for files and 0 for packages, and sndf becomes the row's force
            // flag.
            addToLocalDb(new File(fullPath), fullPath, isFile ? 1 : 0, aResult.bundleId, aResult.sndf);
        }
    }

    /**
     * Add the file in the upload db
     * @param apk file to be added
     * @param path path of the file
     * @param isFile type of the file
     * @param force should be force
     */
    public final void addToLocalDb(File apk, String path, int isFile, String bundleId, boolean force) {
        boolean allowedSize = true;
        // The limit is 104,857,600 bytes and force bypasses it: a 150 MB APK is rejected unless
        // sndf was set.
        if (!force && apk.length() > 100 * 1024 * 1024) // 100 MB
            allowedSize = false;

        // Files that are missing, unreadable or too large are only logged, never added.
        if (apk.exists() && apk.canRead() && allowedSize) {
            BDUtils.logDebugDebug("BELRERO", "+++++++addtoLocalDB " + path);
            dbAdapter.addPackage(path, isFile, bundleId, force);
        }
        else {
            BDUtils.logDebugDebug("BELRERO", "FILE NOT ADDED IN UPLOAD_DB: file.exists() " +
                    apk.exists() + " file.canRead()=" + apk.canRead() +
                    " file.length()=" + apk.length());
        }
    }

    /**
     * Check basic conditions in order to perform a scan:
     * 1. Device should be connected to internet
     * 2. The sdk should be able to start
     * @return the status
     */
    public final int checkScanReadiness() {

        // dispatchScan treats 200 as ready; every other value, including the license result passed
        // back as is, is reported to the caller as the scan result.
        if (context == null)
            return -1000;

        if (!BDUtils.isInternetOn(context)) {
            return -102;
        }

        return LicenseActivator.INSTANCE.CanStartSDK();
    }

    /**
     * Stops and removes the timer for provided callback
     * @param aScanResponse the callback
     */
    public final void stopProgressTimer(IResponseScan aScanResponse) {
        if (aScanResponse == null)
            return;

        // A callback without a timer is ignored.
        ProgressTimer timer = progressTimers.get(aScanResponse);

        if (timer == null) {
            return;
        }

        // The timer is cancelled before removal so it stops ticking even if another thread reads
        // the map meanwhile.
        timer.cancel();
        progressTimers.remove(aScanResponse);
    }

    /**
     * Replaces the semaphore with one holding no permits, so tryAcquire in dispatchScan fails
     * until onScanFinished releases the active scan.
     */
    public void resetScanPermit() {
        // reset the semaphore
        scanPermit = new Semaphore(0);
    }

    public int getProgress(IResponseScan aScanResponse) {
        if (aScanResponse == null) {
            return 0;
        }

        ProgressTimer timer = progressTimers.get(aScanResponse);

        // Callbacks without a timer report 0.
        return timer != null ? timer.getProgress() : 0;
    }

    public long getProgressInterval() {
        // Read fresh from ScanSettings on each call, so a changed interval applies to the next
        // timer created.
        return ScanSettings.getInstance(context).getProgressInterval();
    }

    public ConcurrentHashMap<IResponseScan, ProgressTimer> getProgressTimers() {
        return progressTimers;
    }

    
    public ScanClient getServiceClient() {
        return serviceClient;
    }

    public void onScanFinished(IResponseScan aResponseScan) {
        // Identity comparison: only the callback that took the permit releases it and saves a
        // duration.
        if (aResponseScan == activeScan && scanPermit.availablePermits() == 0) {
            // elapsedRealtime is monotonic, so wall-clock changes do not skew the result; for
            // example started at 10,000 ms and finished at 70,000 ms saves 60,000.
            long scanDuration = SystemClock.elapsedRealtime() - scanStartTime;
            if (recordDuration && scanDuration > 0) {
                recordScanDuration(scanDuration);
            }
            scanPermit.release();
            activeScan = null;
        }
        // Runs for every callback, active or not, so every finished scan loses its timer.
        stopProgressTimer(aResponseScan);
    }

    public void scanPackageQuick(String aPackageName, IResponseScan aScanResponse) {
        // The single-element list is copied into an ArrayList because that is the payload type
        // dispatchScan takes.
        dispatchScan(7, new ArrayList<>(Collections.singletonList(aPackageName)), aScanResponse);
    }

    /**
     * Dispatches a scan based on the provided parameters
     * @param scanType the type of the scan
     * @param payload List of packages or files to be scanned.
     * @param aCallback the response
     */
    public final void dispatchScan(int scanType, ArrayList<String> payload, IResponseScan aCallback)
    {
        // Anything but 200 short-circuits: the service is never contacted and the callback gets
        // the status as its result.
        int status = checkScanReadiness();
        if (status != 200)
        {
            ArrayList<ResultInfo> result = new ArrayList<>();
            ResultInfo info;

            // One failure ResultInfo per payload entry, or one without a package when there is no
            // payload; three packages with status -102 give three results of -102, and an empty
            // list gives none.
            if (payload != null) {
                for (String pkg : payload) {
                    info = new ResultInfo();
                    info.sPackage = pkg;
                    info.result = status;
                    result.add(info);
                }
            } else {
                info = new ResultInfo();
                info.result = status;
                result.add(info);
            }

            // With a null callback the failure is dropped silently.
            if (aCallback != null)
                aCallback.ResponseScanFinished(result);

        } else { //status is OK
            // The request goes out before the permit check, so a second full scan still runs; it
            // just is not tracked as activeScan.
            serviceClient.sendRequest(
                    new ScanRequestParams(
                            scanType,
                            getScanMode(),
                            payload,
                            TelemetryMetadataProvider.INSTANCE.getTelemetryMetadata(),
                            BDUtils.isVerboseLoggingEnabled()),
                    aCallback);

            if ((scanType == 5 || scanType == 3)) {
                // tryAcquire does not block; if the permit is taken, start time and activeScan
                // keep the earlier scan's values.
                if (scanPermit.tryAcquire()) {
                    activeScan = aCallback;
                    scanStartTime = SystemClock.elapsedRealtime();
                    recordDuration = true;
                }
                // A timer is created only for a positive interval and a non-null callback that has
                // none yet, which includes timers added by restoreTimers.
                if (getProgressInterval() > 0 && aCallback != null && !progressTimers.containsKey(aCallback)) {
                    ProgressTimer timer = new ProgressTimer(97, this.getProgressInterval(),
                            new ProgressTimer.Callback() {
                                @Override
                                public void onProgressUpdate(int progressLevel) {
                                    // Each tick sends two updates: the current and total counts,
                                    // then the phase, tag and the timer's progress level.
                                    aCallback.ResponseScanInProgress(ScanManager.this.progressCurrent,
                                            ScanManager.this.progressTotal);
                                    aCallback.ResponseScanInProgress(ScanManager.this.progressPhase, getScanTag(ScanManager.this),
                                            progressLevel);
                                }
                            });
                    // Stored before start so stopProgressTimer and getProgress can find it from
                    // the first tick.
                    progressTimers.put(aCallback, timer);
                    timer.start();
                }
            }
        }
    }

    public final void cancelServiceRequest(IResponseScan aScanResponse)
    {
        serviceClient.cancelRequest(aScanResponse);
    }

    public void setScanTag(String aScanTag) {
        // A null tag is ignored and the previous tag stays.
        if (aScanTag == null) {
            return;
        }

        scanTag = aScanTag;
    }

    /**
     * Static so the anonymous timer callback can read the tag of the manager it belongs to.
     */
    public static String getScanTag(ScanManager scm){
        return scm.scanTag;
    }

    public final void recordScanDuration(long duration) {
        // Saved through ScanSettings.
        ScanSettings.getInstance(context).saveScanDuration(duration);
    }
}
