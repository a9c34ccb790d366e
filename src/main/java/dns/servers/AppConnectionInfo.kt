/*
 * Groups the hosts one app contacted and serializes them to JSON.
 */
package dns.servers

import org.json.JSONArray
import org.json.JSONObject

data class AppConnectionInfo(val appName: String, val packageName: String, val hostsInfo: MutableList<String>) {
    fun toJson(): JSONObject {
        val hosts = JSONArray()
        for (h in hostsInfo) {
            hosts.put(h)
        }
        return JSONObject().apply {
            // The JSON app_name field carries the package name, and description carries the app
            // name.
            put("app_name", packageName)
            put("description", appName)
            put("hosts", hosts)
        }
    }

    companion object
}
