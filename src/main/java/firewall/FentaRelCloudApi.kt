/*
 * Sends authenticated requests to the /connect/seccenter cloud endpoint for web-protection reports
 * and wraps each reply in an EvroVioResponse. Every method builds a JSONObject of parameters and
 * calls BdCloudComm().request with headers built from the app id. Failures map the same way
 * everywhere: a missing app id or a null reply gives an app-id configuration error, a non-200 code
 * gives an Http error, and a reply without a usable result gives an unknown server error. On
 * success the result is copied under "result" into a new JSONObject. Time-zone offsets default to
 * the device's current offset in milliseconds.
 */
package firewall

import com.bd.android.shared.velroro.BdCloudComm
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.ServerError
import com.lantavia.webprotectiondns.sdk.commands.FentaRelError
import evrovio.config.parseDate
import connect.login.ApiHeaders
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

internal object FentaRelCloudApi {

    suspend fun fetchScanReport(
        fromDate: String,
        toDate: String,
        cmdOffset: Long?,
    ): EvroVioResponse<JSONObject, FentaRelError> {
        // A caller-provided offset wins; otherwise the device's current offset is used, for
        // example 7,200,000 at UTC+2.
        val offset = cmdOffset ?: getTimezoneOffset()

        val params = JSONObject()
        params.put("from_date", fromDate)
        params.put("to_date", toDate)
        params.put("offset", offset)
        params.put("device_id", EvroVioProvider.deviceId)

        // The app id is read while the headers are built, and if it is null the function returns
        // before any request is sent. A null reply from request is reported with the same app-id
        // error.
        val httpResponse = BdCloudComm().request(
            "/connect/seccenter",
            "retrieve_scan_report",
            params,
            ApiHeaders.buildHeaders(EvroVioProvider.appId ?: return EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.AppId))
        ) ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)

        if (httpResponse.httpResponseCode != HttpURLConnection.HTTP_OK) {
            return EvroVioResponse.Error(EvroVioResponseError.Http(httpResponse.httpResponseCode))
        }
        // A missing JSON-RPC body becomes an empty object, so the result lookup below fails and
        // the call ends as an unknown server error.
        val jsonResponse = httpResponse.jsonRpcResponse ?: JSONObject()
        // Here result must be a JSON object, while the three list calls below expect an array.
        val resultAsJsonObject = try {
            jsonResponse.getJSONObject("result")
        } catch (e: JSONException) {
            return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
        }
        return EvroVioResponse.Success(JSONObject().apply { put("result", resultAsJsonObject) })
    }

    suspend fun fetchThreatList(
        fromDate: String?,
        toDate: String?,
        count: Int,
        offset: Int,
    ): EvroVioResponse<JSONObject, FentaRelError> {
        // Counts outside 1..100, including 0 and negatives, are rejected before any network call.
        if (count !in 1..100) return EvroVioResponse.Error(EvroVioResponseError.Feature(FentaRelError.InvalidCountLimit))

        val params = JSONObject()
        // A null date, or one that parseDate turns into null, leaves that bound out of the
        // request.
        fromDate?.parseDate("yyyy-MM-dd")?.let { params.put("from_date", it) }
        // Adds 86,400,000, which is one day in milliseconds, so a to date of day D reaches the
        // start of day D+1 and covers all of day D.
        toDate?.parseDate("yyyy-MM-dd")?.let { params.put("to_date", it + 24 * 3600 * 1000) }
        params.put("count", count)
        params.put("device_id", EvroVioProvider.deviceId)
        params.put("object_type", "host")
        // An offset of 0 or less is not sent at all.
        if (offset > 0) {
            params.put("offset", offset)
        }

        val httpResponse = BdCloudComm().request(
            "/connect/seccenter",
            "get_threats_v2",
            params,
            ApiHeaders.buildHeaders(EvroVioProvider.appId ?: return EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.AppId))
        ) ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
        if (httpResponse.httpResponseCode != HttpURLConnection.HTTP_OK) {
            return EvroVioResponse.Error(EvroVioResponseError.Http(httpResponse.httpResponseCode))
        }
        val jsonResponse = httpResponse.jsonRpcResponse ?: JSONObject()
        val resultAsJsonArray = try {
            jsonResponse.getJSONArray("result")
        } catch (e: JSONException) {
            return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
        }
        return EvroVioResponse.Success(JSONObject().apply { put("result", resultAsJsonArray) })
    }

    suspend fun countThreats(
        offset: Long?,
        days: Int,
    ): EvroVioResponse<JSONObject, FentaRelError> {
        val params = JSONObject()
        // Zero or negative days leaves the key out.
        if (days > 0) params.put("days", days)
        // This request names its offset key date_offset, while the other requests use offset.
        params.put("date_offset", offset ?: getTimezoneOffset())

        val httpResponse = BdCloudComm().request(
            "/connect/seccenter",
            "count_threats",
            params,
            ApiHeaders.buildHeaders(EvroVioProvider.appId ?: return EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.AppId))
        ) ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
        if (httpResponse.httpResponseCode != HttpURLConnection.HTTP_OK) {
            return EvroVioResponse.Error(EvroVioResponseError.Http(httpResponse.httpResponseCode))
        }

        val jsonResponse = httpResponse.jsonRpcResponse ?: JSONObject()
        val resultAsJsonArray = try {
            jsonResponse.getJSONArray("result")
        } catch (e: JSONException) {
            return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
        }
        return EvroVioResponse.Success(JSONObject().apply { put("result", resultAsJsonArray) })
    }

    suspend fun listTopCategories(
        limit: Int,
        date: String,
    ): EvroVioResponse<JSONObject, FentaRelError> {
        // Always uses the device offset, because this call takes no offset parameter.
        val timeZoneOffset = getTimezoneOffset()

        val params = JSONObject()
        params.put("date", date)
        params.put("offset", timeZoneOffset)
        // limit is passed through as given, with no range check.
        params.put("limit", limit)

        val httpResponse = BdCloudComm().request(
            "/connect/seccenter",
            "list_top_categories",
            params,
            ApiHeaders.buildHeaders(EvroVioProvider.appId ?: return EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.AppId))
        ) ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
        if (httpResponse.httpResponseCode != HttpURLConnection.HTTP_OK) {
            return EvroVioResponse.Error(EvroVioResponseError.Http(httpResponse.httpResponseCode))
        }

        val jsonResponse = httpResponse.jsonRpcResponse ?: JSONObject()
        val resultAsJsonArray = try {
            jsonResponse.getJSONArray("result")
        } catch (e: JSONException) {
            return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
        }
        return EvroVioResponse.Success(JSONObject().apply { put("result", resultAsJsonArray) })
    }

    /**
     * Gives the default zone's offset at this instant in milliseconds, so daylight saving is
     * reflected; for example, UTC-5 gives -18,000,000.
     */
    private fun getTimezoneOffset(): Int {
        val timeZone = DateTimeZone.getDefault()
        return timeZone.getOffset(DateTime.now().millis)
    }
}
