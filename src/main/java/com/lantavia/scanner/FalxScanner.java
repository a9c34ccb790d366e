/*
 * The Falx engine: the same scan requests as ScanManager, sent with engine mode 1.
 */
package com.lantavia.scanner;

import android.content.Context;

import androidx.annotation.NonNull;

public class FalxScanner extends ScanManager {

    public FalxScanner(@NonNull Context aContext) {
        super(aContext);
    }

    @Override
    public int getScanMode() {
        return 1;
    }
}
