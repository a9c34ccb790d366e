/*
 * Reacts to broadcasts for the scanner. A connectivity change triggers sample uploads and a scan
 * of apps waiting to be scanned. A package install queues an on-install scan job, and the
 * force-upload action starts an upload directly. registerUploadRetry registers one shared receiver
 * at runtime and unregisterUploadRetry removes it; both track that instance in a static field. No
 * work starts unless Scanner has been initialized.
 */
package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;

import app.scanner.PendingScanCallback;
import time.Clock;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.lantavia.scanner.database.PendingScanRepository;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScanReceiver extends BroadcastReceiver {

    private static final String TAG = "ScanReceiver";

    /**
     * Shared across receiver instances so that only one pending-app scan runs at a time. It is
     * cleared when that scan reports it has finished.
     */
    private static final AtomicBoolean isPendingScanRunning = new AtomicBoolean(false);
    /**
     * Prevents registering twice, and holds the instance that is unregistered later.
     */
    private static BroadcastReceiver mReceiverInstance = null;

    private void handlePackageAdded(Context context, Intent intent) {
        if (null == intent.getData()) {
            return;
        }

        if (!Scanner.isInitialized() ||
                !Scanner.getInstance().GetOnInstallScanStatus()) {
            return;
        }

        // The data URI looks like package:com.example.app, so dropping the eight characters of
        // "package:" leaves com.example.app.
        String packageName = intent.getData().toString().substring("package:".length());
        // Passes on whether this install replaced an existing app, defaulting to false when the
        // extra is missing.
        Data data = new Data.Builder()
                .putString("packageName", packageName)
                .putBoolean(Intent.EXTRA_REPLACING, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                .build();
        // Requests expedited execution. When the expedited quota is used up, the job runs as
        // normal work instead of failing.
        OneTimeWorkRequest scanAppWorkRequest = new OneTimeWorkRequest.Builder(BDScanOnInstallWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(data)
                .build();
        WorkManagerUtilsKt.getSafeWMInstance(context).enqueue(scanAppWorkRequest);
    }

    private static void handleConnectivityChange(Context context, Intent intent) {
        boolean intentNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if (intentNoConnectivity || !BDUtils.isInternetOn(context) || !Scanner.isInitialized()) {
            /* No scan when there is no connectivity */
            BDUtils.logDebugDebug(TAG, "Early return on handleConnectivityChange() execution");
            return;
        }

        // Uploads only on an unmetered network while the battery is charged, both as judged by
        // Utils.
        boolean canUpload =  Utils.isNetworkNotMetered(context) && Utils.isBatteryCharged(context);

        if (canUpload) {
            BDUtils.logDebugDebug(TAG, "Start upload snd files");
            Scanner.getInstance().startUploadSndFiles();
        }

        // compareAndSet lets only the first caller start the scan. Later connectivity broadcasts
        // skip this block until ResponseScanFinished clears the flag.
        if (isPendingScanRunning.compareAndSet(false, true)) {
            BDUtils.logDebugDebug(TAG, "Start on demand scan");

            PendingScanRepository pendingScanRepository = PendingScanRepository.getInstance();
            Scanner.getInstance().ScanPackages(pendingScanRepository.getAllPendingApps(), new IResponseScan() {
                @Override
                public void ResponseScanInProgress(int progress, String path, int result) {
                    BDUtils.logDebugDebug(TAG, "On demand scan in progress");
                }

                @Override
                public void ResponseScanFinished(ArrayList<ResultInfo> results) {
                    BDUtils.logDebugDebug(TAG, "On demand scan finished");
                    isPendingScanRunning.set(false);
                    // The flag is cleared before this check, so an empty result still allows the
                    // next scan.
                    if (results.isEmpty()) {
                        return;
                    }

                    // Results go to the callback first. Then the scanned apps are removed from the
                    // pending list, so getAllPendingApps no longer returns them.
                    PendingScanCallback.INSTANCE.execute(results);
                    PendingScanRepository.getInstance().deleteApps(results);

                }
            });
        }
    }

    public static void registerUploadRetry(Context context) {
        if(mReceiverInstance != null) {
            return;
        }

        mReceiverInstance = new ScanReceiver();

        IntentFilter intentFilter;

        intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        IntentFilter uploadData = new IntentFilter("com.lantavia.scanner.FORCE_UPLOAD");

        // All three filters share the one receiver. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app and the system.
        ContextCompat.registerReceiver(context, mReceiverInstance, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, mReceiverInstance, packageFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, mReceiverInstance, uploadData, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void unregisterUploadRetry(Context context) {
        if(mReceiverInstance == null) {
            return;
        }

        // One unregister call removes all three filter registrations.
        context.unregisterReceiver(mReceiverInstance);
        mReceiverInstance = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if(action == null){
            return;
        }

        BDUtils.logDebugDebug(null,"ScanSDK ScanReceiver onReceive with action = " + action);
        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                handleConnectivityChange(context, intent);
                break;
            case "com.lantavia.scanner.FORCE_UPLOAD":
                if(Scanner.isInitialized()){
                    Scanner.getInstance().startUploadSndFiles();
                }
                break;
            case Intent.ACTION_PACKAGE_ADDED:
                handlePackageAdded(context, intent);
                break;
            // These two actions are not among the filters registered above; they are handled
            // whenever they are delivered here.
            case Intent.ACTION_MEDIA_MOUNTED:
                if(Scanner.isInitialized() && Scanner.getInstance().GetOnMountScanStatus()) {
                    BDScanOnMountWorker.Companion.startDelayedOnMountScan(context);
                }
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                ScanSettings.getInstance(context).setBootTime(Clock.now());
                break;
        }
    }
}
