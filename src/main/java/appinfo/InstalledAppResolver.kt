/*
 * Turns an app uid into a package name and a display label. A single shared instance takes a
 * snapshot of installed packages when it is built. resolveAppData asks PackageManager which
 * packages share the uid and labels the first one through resolveAppLabel; if there are none, it
 * names the uid through AndroidUidInfo. resolveAppLabel searches the snapshot by uid, then asks
 * PackageManager by package name.
 */
package appinfo

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import logging.Logger
import platform.AndroidUidInfo
import platform.AndroidVersion

class InstalledAppResolver private constructor(private val context: Context) {

    /**
     * Read once at construction, so findAppByUid never sees packages installed afterwards.
     */
    private val installedPackages: List<PackageInfo> = queryInstalledPackages()

    /**
     * The context argument is used only for the uid-to-package lookup; labels use the context held
     * by the instance.
     */
    fun resolveAppData(uid: Int, context: Context): AppData {

        val emptyAppName = ""
        val unnamed = "unamed"
        // App id without the Android user offset
        val appUid = uid % 100000

        // For example, 1010123 becomes 10123. Kotlin's % keeps the sign, so an input of -1 stays
        // -1 and returns the fixed unnamed result without any lookup.
        if (appUid == -1) {
            return AppData(
                packageName = emptyAppName,
                appName = unnamed,
            )
        }
        val packagesInfo = lookupPackagesForUid(context, appUid)

        if (packagesInfo != null && packagesInfo.isNotEmpty()) {
            // When several packages share the uid, only the first one is used, and a null array is
            // handled the same as an empty one.
            val packageName = packagesInfo[0]
            val appName = resolveAppLabel(appUid, packageName)

            return AppData(
                packageName = packageName,
                appName = appName,
            )
        } else {

            val androidUid = AndroidUidInfo.fromUid(appUid)

            Logger.instance.info("App name for the uid: $appUid, AndroidUid: ${androidUid.uid}, fileName: ${androidUid.name()}")

            // If AndroidUidInfo reports uid -1, the fixed unnamed label is used; either way the
            // package name stays empty.
            val appName = if (androidUid.uid != -1) androidUid.name() else unnamed

            return AppData(
                packageName = emptyAppName,
                appName = appName,
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun queryInstalledPackages(): List<PackageInfo> = if (AndroidVersion.isAtLeastT()) {
        context.packageManager?.getInstalledPackages(
            PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
        )
    } else {
        context.packageManager?.getInstalledPackages(PackageManager.GET_META_DATA)
    } as List<PackageInfo>


    /**
     * Fetches ApplicationInfo for each package in the snapshot, one PackageManager call per
     * package, and returns the name and loaded label of the first whose uid matches; null when
     * none match.
     */
    private fun findAppByUid(uid: Int): Pair<String?, String?>? {
        for (packageInfo in installedPackages) {
            val applicationInfo = findApplicationInfo(packageInfo.packageName)
            if (applicationInfo?.uid == uid) {
                val appPackage = packageInfo.applicationInfo
                return packageInfo.packageName to appPackage?.loadLabel(context.packageManager)
                    .toString()
            }
        }
        return null
    }

    fun findApplicationInfo(packageName: String): ApplicationInfo? {
        try {

            // Android T and later take a flags object; older versions use the deprecated int-flag
            // overload.
            return if (AndroidVersion.isAtLeastT()) {

                context.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
                )

            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A package unknown to PackageManager is logged and yields null instead of an
            // exception.
            Logger.instance.warning("ApplicationInfo is not available for package name: $packageName")
        }
        return null
    }

    private fun lookupPackagesForUid(context: Context, uid: Int): Array<String>? {
        try {
            val packageManager: PackageManager = context.packageManager
            val array: Array<String>? = packageManager.getPackagesForUid(uid)

            return array
        } catch (e: PackageManager.NameNotFoundException) {

            Logger.instance.error("getPackageInfoForUid Package Not Found - " + e.message)
        }

        return null
    }

    fun resolveAppLabel(uid: Int, packageName: String): String {

        val appData = findAppByUid(uid)

        val appName = appData?.second

        // An empty label from the snapshot counts as not found; if the name lookup also fails, the
        // result is an empty string.
        return if (!appName.isNullOrEmpty()) {
            appName
        } else {
            // Not found among the installed packages; ask PackageManager by package name.
            val applicationInfo = findApplicationInfo(packageName)

            if (applicationInfo == null) {
                ""
            } else {

                Logger.instance.info("app, $appName, in PackageManager's list not tracked by FirewallManager")
                context.packageManager.getApplicationLabel(applicationInfo).toString()

            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: InstalledAppResolver? = null

        /**
         * Creation is double-checked under the companion lock; the context from the first call is
         * kept for the instance's whole life, and later contexts are ignored.
         */
        fun getInstance(context: Context): InstalledAppResolver {
            return instance ?: synchronized(this) {
                instance ?: InstalledAppResolver(context).also { instance = it }
            }
        }
    }
}
