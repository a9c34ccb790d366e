/*
 * The app's side of the connect session: which app id the session was last connected for, and,
 * for a session a service set up (bootstrap answers), the service and activity ids. A session
 * with a service id is a connected one: the service, not this app, owns the device's
 * registration. Kept in the private "bd.connect.session" preferences; init must run first.
 */
package session

import android.content.Context
import android.content.SharedPreferences

object ConnectSession {

    private var prefs: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("bd.connect.session", Context.MODE_PRIVATE)
    }

    private fun get(key: String): String? = prefs?.getString(key, null)?.takeIf { it.isNotEmpty() }

    private fun put(key: String, value: String?) {
        prefs?.edit()?.putString(key, value)?.apply()
    }

    @JvmStatic
    fun getAppId(): String? = get("app_id")

    @JvmStatic
    fun setAppId(appId: String?) = put("app_id", appId)

    @JvmStatic
    fun hasServiceId(): Boolean = get("service_id") != null

    @JvmStatic
    fun setServiceId(serviceId: String?) = put("service_id", serviceId)

    @JvmStatic
    fun setActivityId(activityId: String?) = put("activity_id", activityId)

    @JvmStatic
    fun isConnected(): Boolean = hasServiceId()

    @JvmStatic
    fun clear() {
        prefs?.edit()?.clear()?.apply()
    }
}
