/*
 * Read side of the account session: the values the login flow stores after a successful connect
 * (user token, device id, ext id, sensor id, e-mail, organization, provider, telemetry metadata)
 * are read from the private "connect_session" preferences of the application context. A session
 * is logged in once it holds both a user token and a device id. clear() forgets the stored
 * session (logout); reset() forgets only the in-memory state of a login in progress.
 */
package connect.login

import android.content.Context
import android.content.SharedPreferences
import app.AppContext

object ConnectSessionState {

    const val PREFS_NAME = "connect_session"

    /**
     * True while a login or connect call is running.
     */
    @Volatile
    private var busy = false

    private fun prefs(): SharedPreferences? =
        AppContext.instance?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun get(key: String): String? = prefs()?.getString(key, null)?.takeIf { it.isNotEmpty() }

    @JvmStatic
    fun getUserToken(): String? = get("user_token")

    /**
     * The token the session's requests are signed with: the user token.
     */
    @JvmStatic
    fun getToken(): String? = getUserToken()

    @JvmStatic
    fun getDeviceId(): String? = get("device_id")

    @JvmStatic
    fun deviceId(): String? = getDeviceId()

    @JvmStatic
    fun getExtId(): String? = get("ext_id")

    @JvmStatic
    fun getSensorId(): String? = get("sensor_id")

    @JvmStatic
    fun getUserMail(): String = get("email") ?: ""

    @JvmStatic
    fun getProviderId(): String? = get("provider_id")

    @JvmStatic
    fun getOrganizationName(): String? = get("organization_name")

    @JvmStatic
    fun getTelemetryMetadata(): String? = get("telemetry_metadata")

    /**
     * The metadata sent with the session's telemetry, as a JSON string.
     */
    @JvmStatic
    fun getSessionMetadata(): String? = getTelemetryMetadata()

    /**
     * The operating system part of the user agent, e.g. "Linux 6.1".
     */
    @JvmStatic
    fun getOsInfo(): String = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"

    @JvmStatic
    fun isUserLoggedIn(): Boolean = getUserToken() != null

    @JvmStatic
    fun isLoggedIn(): Boolean = isUserLoggedIn() && getDeviceId() != null

    @JvmStatic
    fun isSessionActive(): Boolean = isLoggedIn()

    @JvmStatic
    fun isActive(): Boolean = isLoggedIn()

    @JvmStatic
    fun isBusy(): Boolean = busy

    @JvmStatic
    fun reset() {
        busy = false
    }

    @JvmStatic
    fun clear() {
        reset()
        prefs()?.edit()?.clear()?.apply()
    }
}
