/*
 * License checks the scanner asks the host app: whether the SDK may start (200 when it may) and
 * whether a module (bit flag) is enabled.
 */
package com.lantavia.scanner;

public interface ILicenseActivator {
    int CanStartSDK();

    boolean moduleOK(int module);
}
