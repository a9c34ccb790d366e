/*
 * The daily connect ping of a logged-in device. start sets a repeating daily alarm whose
 * broadcast ("com.lantavia.connect.daily.ping") reaches com.bd.android.connect.ping.AlarmReceiver,
 * stop cancels it, and sendPing sends connect/ping "ping" signed with the session's connect
 * source for the given app, off the calling thread.
 */
package ping

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.bd.android.connect.ping.AlarmReceiver
import com.bd.android.shared.BDUtils
import com.bd.android.shared.velroro.BdCloudComm
import connect.login.ApiHeaders
import java.util.concurrent.Executors

object PingSender {

    private const val TAG = "PingSender"
    private const val ACTION_DAILY_PING = "com.lantavia.connect.daily.ping"

    private val executor = Executors.newSingleThreadExecutor()

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).setAction(ACTION_DAILY_PING)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    @JvmStatic
    fun start(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY,
            pendingIntent(context.applicationContext)
        )
    }

    @JvmStatic
    fun stop(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context.applicationContext))
    }

    @JvmStatic
    fun sendPing(context: Context, appId: String) {
        val headers = ApiHeaders.create(appId) ?: return
        val version = BDUtils.getRunningAppVersionName(context)
        executor.execute {
            val params = org.json.JSONObject().put("app_id", appId).putOpt("version", version)
            val response = BdCloudComm().request("connect/ping", "ping", params, headers)
            BDUtils.logDebugInfo(TAG, "ping answered ${response?.httpResponseCode}")
        }
    }
}
