/*
 * Parsing an APK gave no result. Carries the package and, when the file could still be hashed, its
 * MD5, so the cache can keep the failure under them.
 */
package com.lantavia.lambada.scanner;

import reporting.ErrorReporter2;

public class FalxParseNullResultException extends Exception {
    public final String apkPackageName;
    public final String apkMd5;

    public FalxParseNullResultException(String apkPackageName, String apkMd5) {
        super("No parse result for " + apkPackageName);
        this.apkPackageName = apkPackageName;
        this.apkMd5 = apkMd5;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    /** Reports the failure when the APK was hashed, i.e. the file was there but did not parse. */
    public void reportIfGotMd5(ErrorReporter2 errorReporter) {
        if (apkMd5 != null) {
            errorReporter.report(this);
        }
    }
}
