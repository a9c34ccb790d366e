/*
 * Sends issue additions and removals to a cloud service and keeps a first-manual-scan flag in the
 * preferences store. Both cloud methods build a JSON body of the form {"issues": [...]} on the
 * calling thread, then launch the request on the IO dispatcher in the shared app coroutine scope
 * and return at once. The request result reaches only a log callback, so callers never learn
 * whether the call succeeded. The scan-flag methods pass straight through to the preferences store
 * and log each call.
 */
package app.issues

import app.settings.AppSettings
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import app.prefs.PreferencesStore
import com.bd.android.shared.velroro.BdCloudCommResponse
import com.lantavia.evrovio.datasource.services.commands.ConnectApiService
import com.lantavia.evrovio.model.issues_mgmt.IssuesMgmtItem
import com.lantavia.evrovio.model.issues_mgmt.IssuesMgmtType
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import org.json.JSONArray
import org.json.JSONObject
import com.squareup.moshi.Moshi

internal class IssuesManagementService(
    private val moshi: Moshi,
    private val settingsStoreManager: PreferencesStore,
    private val service: ConnectApiService,
    private val appCoroutineScope: AppCoroutineScope
) {

    /**
     * Turns every item into a JSON object and posts the whole list with the "add" command. An
     * empty list still sends a request with an empty "issues" array. Nothing is returned and
     * nothing is thrown: failures end up in the error log.
     */
    fun addToIssuesMgmtCloud(issues: List<IssuesMgmtItem>) {
        try {
            val itemsArray = JSONArray()
            issues.forEach {
                // Moshi writes the item as a string, and the string is parsed back into a
                // JSONObject so that the array holds nested objects rather than quoted strings.
                val moshiAdapter = moshi.adapter(IssuesMgmtItem::class.java)
                val jsonStr = moshiAdapter.toJson(it)
                itemsArray.put(JSONObject(jsonStr))
            }
            val paramsJson = JSONObject()
            paramsJson.put("issues", itemsArray)
            DebugLogger.d("$PLUGIN_TAG cloudRequest", "Native Added Issues items: $paramsJson")
            // The body is finished before the launch, so a serialization error is caught by the
            // outer catch on the caller's thread. Errors during the request are caught by the
            // inner catch inside the coroutine.
            appCoroutineScope.launch(
                context = Dispatchers.IO,
                block = {
                    try {
                        // The response callback only logs; if the response is null, the code and
                        // body are logged as "null".
                        service.request(
                            host = AppSettings.serverUrl,
                            service = "connect/issues_mgmt",
                            method = "add",
                            params = paramsJson
                        ) { jsonResult: BdCloudCommResponse? ->
                            DebugLogger.d(
                                tag = "$PLUGIN_TAG cloudRequest",
                                message = "Native Added Issues items response code: ${jsonResult?.httpResponseCode}, plainTextResponse: ${jsonResult?.plainTextResponse}"
                            )
                        }
                    } catch (ex: Exception) {
                        DebugLogger.e(
                            tag = "$PLUGIN_TAG cloudRequest",
                            message = "IssuesManagementService - Failed - Native Add to Issues Mgmt items with error: $ex"
                        )
                    }
                }
            )
        } catch (ex: Exception) {
            DebugLogger.e(
                tag = "$PLUGIN_TAG cloudRequest",
                message = "IssuesManagementService - Failed - Native Add to Issues Mgmt items with error: $ex"
            )
        }
    }

    /**
     * Removal sends only each type's code, not a full item. Two types give {"issues": [code1,
     * code2]}, posted with the "remove" command.
     */
    fun removeFromIssuesMgmtCloud(issues: List<IssuesMgmtType>) {
        try {
            val itemsArray = JSONArray()
            issues.forEach {
                itemsArray.put(it.code)
            }
            val paramsJson = JSONObject()
            paramsJson.put("issues", itemsArray)
            DebugLogger.d("$PLUGIN_TAG cloudRequest", "Native Removed Issues Types: $paramsJson")
            appCoroutineScope.launch(
                context = Dispatchers.IO,
                block = {
                    try {
                        // Uses the same endpoint and error handling as the add request; only the
                        // command and the payload differ.
                        service.request(
                            host = AppSettings.serverUrl,
                            service = "connect/issues_mgmt",
                            method = "remove",
                            params = paramsJson
                        ) { jsonResult: BdCloudCommResponse? ->
                            DebugLogger.d(
                                tag = "$PLUGIN_TAG cloudRequest",
                                message = "Native Removed Issues Types response code: ${jsonResult?.httpResponseCode}, plainTextResponse: ${jsonResult?.plainTextResponse}"
                            )
                        }
                    } catch (ex: Exception) {
                        DebugLogger.e(
                            tag = "$PLUGIN_TAG cloudRequest",
                            message = "IssuesManagementService - Failed - Native Remove from Issues Mgmt items with error: $ex"
                        )
                    }
                }
            )
        } catch (ex: Exception) {
            DebugLogger.e(
                tag = "$PLUGIN_TAG cloudRequest",
                message = "IssuesManagementService - Failed - Native Remove from Issues Mgmt items with error: $ex"
            )
        }
    }

    /**
     * Reads the flag from the preferences store and logs it before returning it.
     */
    fun isAntimalwareFirstManualScanCompleted(): Boolean {
        val result = settingsStoreManager.isFirstManualScanCompleted()
        DebugLogger.d(
            tag = PLUGIN_TAG,
            message = "isAntimalwareFirstManualScanCompleted: $result"
        )
        return result
    }

    fun setAntimalwareFirstManualScanCompleted() {
        DebugLogger.d(
            tag = PLUGIN_TAG,
            message = "setAntimalwareFirstManualScanCompleted"
        )
        // Marks the first manual scan as done in the store;
        // resetAntimalwareFirstManualScanCompleted undoes this.
        settingsStoreManager.setFirstManualScanCompleted()
    }

    fun resetAntimalwareFirstManualScanCompleted() {
        DebugLogger.d(
            tag = PLUGIN_TAG,
            message = "resetAntimalwareFirstManualScanCompleted"
        )
        // Clears the flag, so the next isAntimalwareFirstManualScanCompleted call returns whatever
        // the store reports for the unset state.
        settingsStoreManager.resetFirstManualScanCompleted()
    }
}
