/*
 * Turns a scanner result list into a JSON report of detected apps and sends it through the report
 * sender. Each non-null result with a reportable code becomes an object carrying the app label,
 * threat name, threat type and a blocked value of 0, while file paths are skipped. An entry that
 * throws while being built is logged and dropped, and nothing is sent when no entry survives.
 */
package app.scanner

import android.content.Context
import android.content.pm.PackageManager
import com.bd.android.shared.BDUtils
import com.lantavia.scanner.ResultInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import threat.report.ReportSender

object ScanResultReporter {

    fun reportResults(listResult: List<ResultInfo?>?, context: Context) {
        if (listResult.isNullOrEmpty()) return
        val resultInfosToReport:JSONArray = JSONArray()
        val packageManager = context.packageManager
        for (resultInfo in listResult) {
            if (resultInfo == null) {
                continue
            }
            val scannerResult = resultInfo.result

            // only these scanner result codes are reported; code 1 is reported as malware, the others as pua
            if (scannerResult == 4
                    || scannerResult == 2
                    || scannerResult == 1
                    || scannerResult == 8
            ) {
                // A package string containing a slash is treated as a file path; only app entries
                // pass the check below, so object_type is always app.
                val isAFile = resultInfo.sPackage.contains("/")

                if(!isAFile) {
                    val resultInfoJson = JSONObject()
                    try {
                        val threatType: String = if (resultInfo.result == 1) "malware" else "pua"
                        resultInfoJson.putOpt("object_type", if (isAFile) "file" else "app")
                        // Quarantined entries use the raw package string; others use the installed
                        // app's display label, and a package that is not found throws
                        // NameNotFoundException, which skips only that entry.
                        var packet = if (resultInfo.quarantine)
                            resultInfo.sPackage
                        else
                            packageManager.getApplicationInfo(resultInfo.sPackage, 0).loadLabel(packageManager).toString()
                        resultInfoJson.put("object", packet)
                        resultInfoJson.putOpt("threat", resultInfo.sThreatName)
                        resultInfoJson.putOpt("threat_type", threatType)
                        resultInfoJson.putOpt("blocked", 0)
                        resultInfosToReport.put(resultInfoJson)
                    } catch (e: JSONException) {
                        BDUtils.logDebugError("SCANNER", "error Jsonexception " + e.message)
                    } catch (e: PackageManager.NameNotFoundException) {
                        BDUtils.logDebugError("SCANNER", "error NAME NOT FOUND: " + e.message)
                    }
                }
            }
        }
        // An empty array means nothing reportable was found, so no report is sent.
        if (resultInfosToReport.length() > 0) {
            ReportSender.getInstance()?.sendReports(resultInfosToReport);
        }
    }
}
