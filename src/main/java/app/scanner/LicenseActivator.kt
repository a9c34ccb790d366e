/*
 * Answers the scanner SDK's license checks with fixed values, so the SDK may always start and
 * every module counts as enabled.
 */
package app.scanner

import com.lantavia.scanner.ILicenseActivator

object LicenseActivator : ILicenseActivator {

    // when invoked by the SDK, always return 200
    override fun CanStartSDK(): Int {
        return 200
    }

    // every module is reported as available
    override fun moduleOK(module: Int): Boolean {
        return true
    }
}
