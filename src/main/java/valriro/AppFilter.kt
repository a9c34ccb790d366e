/*
 * The apps app lock can lock: the packages with a launcher activity, other than this app. load
 * reads them from the package manager; PackageChanges adds and drops packages as they are
 * installed and removed. matches tells the usage-stats poller which foreground events are apps.
 */
package valriro

import android.content.Context
import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

class AppFilter private constructor() {

    private val packages: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun load(context: Context) {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val found = context.packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName }
            .filter { it != context.packageName }
        packages.retainAll(found.toSet())
        packages.addAll(found)
    }

    fun packages(): Set<String> = HashSet(packages)

    fun addPackage(packageName: String) {
        packages.add(packageName)
    }

    fun removePackage(packageName: String) {
        packages.remove(packageName)
    }

    fun matches(packageName: String?): Boolean = packageName != null && packages.contains(packageName)

    companion object {
        private val instance = AppFilter()

        @JvmStatic
        fun getInstance(): AppFilter = instance
    }
}
