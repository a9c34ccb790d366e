/*
 * Answers Flutter method-channel calls that ask for per-app usage statistics over a time range. A
 * recognized call first checks Usage Access, then reads the range arguments and queries
 * UsageStatsManager. Each package's aggregated usage becomes an AppUsageStats, and the whole list
 * is sent back as a single JSON string built with Moshi. Every outcome, success or error, counts
 * as handled.
 */
package app.usage

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build

import androidx.activity.ComponentActivity

import com.evdavel.oabd.oabd.app_usage_stats.AppUsageStats

import app.permission.UsageAccess

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import yw.ActivityPlugin

class UsageStatsPlugin(private val moshi: Moshi) : ActivityPlugin {
    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?,
    ): Boolean {
        // Returning false for an unknown method reports the call as unhandled, so another handler
        // can answer it.
        when (UsageMethod.fromMethodName(call.method)) {
            UsageMethod.GET_USAGE_STATS -> getAppUsageStats(call, result, activity)
            null -> return false
        }
        return true
    }

    private fun getAppUsageStats(
        call: MethodCall,
        result: MethodChannel.Result,
        context: Context,
    ): Boolean {
        if (!UsageAccess.isGranted(context)) {
            result.error(
                "usageAccessPermissionNotGranted",
                "Usage Access permission is required in order to get app usage stats",
                null,
            )
            // An error reply has already been sent, so the call still counts as handled.
            return true
        }

        // Arguments of any other type are treated as missing
        val startMillis = call.argument<Any>("startMillis") as? Long
        val endMillis = call.argument<Any>("endMillis") as? Long
        if (startMillis == null || endMillis == null) {
            result.error(
                "missingRequiredParams",
                "startMillis and endMillis are required in order to get app usage stats",
                null,
            )
            return true
        }

        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE)
                as UsageStatsManager
        // The aggregated result is a map keyed by package name, so each entry destructures into
        // the name and that package's merged UsageStats.
        val usageStats = usageStatsManager
            .queryAndAggregateUsageStats(startMillis, endMillis)
            .map { (packageName, usage) ->
                AppUsageStats(
                    packageName = packageName,
                    totalTimeInForeground = usage.totalTimeInForeground,
                    totalTimeVisible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        usage.totalTimeVisible
                    } else {
                        null
                    },
                )
            }
        // A parameterized List type lets Moshi build an adapter for the generic list; the reply is
        // a JSON string rather than a structured map.
        val usageStatsJson = moshi.adapter<List<AppUsageStats>>(
            Types.newParameterizedType(List::class.java, AppUsageStats::class.java),
        ).toJson(usageStats)
        result.success(usageStatsJson)
        return true
    }

    private companion object {
        private val TAG = UsageStatsPlugin::class.java.simpleName
    }
}
