/*
 * Platform helpers for the tunnel: Android version checks, the VPN builder's platform choices
 * (matcher) and random connection ids.
 */
package platform

import android.content.Context
import android.net.VpnService
import android.os.Build
import java.security.SecureRandom

object AndroidVersion {

    private val random = SecureRandom()
    private const val ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /** Android 13 (T, Tiramisu) or later. */
    fun isAtLeastT(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun isAtLeastTiramisu(): Boolean = isAtLeastT()

    /** A random id of the given length from letters and digits, e.g. "aZ3k9QbX" for 8. */
    fun randomId(length: Int): String {
        val out = StringBuilder(length)
        repeat(length) { out.append(ID_CHARS[random.nextInt(ID_CHARS.length)]) }
        return out.toString()
    }

    /** What the VPN builder does on the running platform. */
    val matcher = Matcher()

    class Matcher {
        /** The VPN session name shown by the system: the app's label. */
        fun sessionName(context: Context): String =
            context.applicationInfo.loadLabel(context.packageManager).toString()

        /**
         * From Android 10 a VPN is metered by default unless the builder says otherwise, so there
         * it is marked unmetered to keep the underlying network's metering.
         */
        fun isLegacyMetered(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * With always-on lockdown, disallowed apps would lose all traffic, so no app is excluded.
         */
        fun shouldSkipExclusions(service: VpnService): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && service.isLockdownEnabled
    }
}
