/*
 * Event posted when the scanner falls back to the legacy engine: the error and the last path
 * being scanned.
 */
package com.lantavia.scanner;

public class BDAVRevertScan {
    public final Throwable throwable;
    public final String lastPath;

    public BDAVRevertScan(Throwable throwable, String lastPath) {
        this.throwable = throwable;
        this.lastPath = lastPath;
    }
}
