/*
 * Builds the connect source that signed cloud calls carry ("connect_source": the session's
 * user_token and device_id, and the calling app_id). Without a logged-in user there is nothing to
 * sign with, and every builder gives null.
 */
package connect.login

import org.json.JSONObject

object ApiHeaders {

    @JvmStatic
    fun create(appId: String?): JSONObject? {
        val userToken = ConnectSessionState.getUserToken() ?: return null
        return JSONObject()
            .put("user_token", userToken)
            .putOpt("device_id", ConnectSessionState.getDeviceId())
            .putOpt("app_id", appId)
    }

    @JvmStatic
    fun getConnectSource(appId: String?): JSONObject? = create(appId)

    @JvmStatic
    fun buildHeaders(appId: String?): JSONObject? = create(appId)

    @JvmStatic
    fun headersFor(appId: String?): JSONObject? = create(appId)

    /**
     * The connect source of one app, as uploads name the device and app they come from.
     */
    @JvmStatic
    fun getSpecificPdi(appId: String?): JSONObject? = create(appId)
}
