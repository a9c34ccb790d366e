/*
 * A scan request: its type (1 file, 2 package, 3 all apps, 4 device apps, 5 stored, 6 package
 * list, 7 downloaded file), the engine mode, the packages or paths, telemetry metadata and the
 * verbose-logging flag.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import java.util.ArrayList;

public class ScanRequestParams extends AbstractScanRequestParams {
    public final int scanType;
    public final int scanMode;
    public final ArrayList<String> payload;
    public final String telemetryMetadata;
    public final boolean verbose;

    public ScanRequestParams(int scanType, int scanMode, ArrayList<String> payload, String telemetryMetadata, boolean verbose) {
        this.scanType = scanType;
        this.scanMode = scanMode;
        this.payload = payload;
        this.telemetryMetadata = telemetryMetadata;
        this.verbose = verbose;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putInt("scan_type", scanType);
        bundle.putInt("scan_mode", scanMode);
        bundle.putStringArrayList("payload", payload);
        bundle.putString("telemetry_metadata", telemetryMetadata);
        bundle.putBoolean("verbose", verbose);
        return bundle;
    }
}
