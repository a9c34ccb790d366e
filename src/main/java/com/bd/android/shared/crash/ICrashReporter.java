/*
 * What the shared libraries hand their breadcrumbs and caught exceptions to; the app supplies
 * the implementation (EvroVioConfig.crashReporter).
 */
package com.bd.android.shared.crash;

public interface ICrashReporter {
    void log(String message);

    void report(Throwable throwable);
}
