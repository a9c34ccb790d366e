/*
 * Listener of one scan request: progress while it runs and the result list when it finishes.
 * The two-count progress form (items done, items in all) is optional for listeners.
 */
package com.lantavia.scanner;

import java.util.ArrayList;

public interface IResponseScan {
    void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress);

    default void ResponseScanInProgress(int current, int total) {
    }

    void ResponseScanFinished(ArrayList<ResultInfo> resultScan);
}
