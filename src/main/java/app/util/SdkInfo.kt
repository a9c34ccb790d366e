/*
 * Returns the running device's API level from Build.VERSION.SDK_INT.
 */
package app.util

import android.os.Build

object SdkInfo {
    fun getSdkVersion(): Int {
        return Build.VERSION.SDK_INT
    }
}
