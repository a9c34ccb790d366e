/*
 * Takes the scan service's answers for a ScanManager: progress updates the manager's shared
 * progress fields, which its progress timers relay; a request without a timer gets the progress
 * directly. A finished list is queued for upload, closes the manager's bookkeeping and goes to the
 * request's listener.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class ScanServiceCallback {

    private final Context context;
    private final ScanManager scanManager;

    public ScanServiceCallback(Context context, ScanManager scanManager) {
        this.context = context;
        this.scanManager = scanManager;
    }

    public void onScanProgress(IResponseScan response, Bundle data) {
        scanManager.progressPhase = data.getInt("action_type");
        scanManager.setScanTag(data.getString("package"));
        scanManager.setProgress(data.getInt("current"), data.getInt("total"));
        if (response != null && !scanManager.getProgressTimers().containsKey(response)) {
            response.ResponseScanInProgress(data.getInt("current"), data.getInt("total"));
            response.ResponseScanInProgress(data.getInt("action_type"), data.getString("package"), data.getInt("progress"));
        }
    }

    public void onScanFinished(IResponseScan response, ArrayList<ResultInfo> results) {
        for (ResultInfo result : results) {
            scanManager.queuePackageUpload(result);
        }
        scanManager.onScanFinished(response);
        if (response != null) {
            response.ResponseScanFinished(results);
        }
    }
}
