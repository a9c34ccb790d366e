/*
 * Converts app anomaly alerts to and from a flat JSON object with the keys result, s_package,
 * timestamp and app_anomaly_type. Reading fills local defaults, then maps the result string and
 * the numeric type code through the companion helpers. Writing goes the other way, emitting the
 * scan result enum's name and the type's code. The status round-trips: MALWARE is written as
 * INFECTED and read back as MALWARE. Unknown or absent values never fail and fall back to CLEAN
 * and TYPE_GENERIC.
 */
package com.lantavia.evrovio.appanomaly.bridge.moshi.adapter

import com.lantavia.appanomaly.sdk.commands.AlertStatusCode
import com.lantavia.appanomaly.sdk.commands.AlertType
import com.lantavia.appanomaly.sdk.commands.AppAnomalyAlert
import com.lantavia.evrovio.appanomaly.internal.model.OPAppAnomalyScanResultStatus
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class AppAnomalyToStringAdapter : JsonAdapter<AppAnomalyAlert>(), OptionalMoshiAdapter
{
	@FromJson
	override fun fromJson(json: JsonReader): AppAnomalyAlert
	{
		// These defaults stand when a key is absent: no result gives CLEAN, and the timestamp
		// stays 0. A type code of 0 goes through getAlertTypeFromCode like any other code.
		var result: String? = null
		var timestamp: Long = 0
		var appAnomalyType = 0
		var packageName: String? = null

		json.beginObject()
		while (json.hasNext())
		{
			when (json.nextName())
			{
				"timestamp" -> timestamp = json.nextLong()

				"s_package" -> packageName = json.nextString()

				"result" -> result = json.nextString()

				"app_anomaly_type" -> appAnomalyType = json.nextInt()

				else -> json.skipValue()
			}
		}
		json.endObject()

		val status = getAlertStatusCodeFromScanResultStatus(result)
		val type = getAlertTypeFromCode(appAnomalyType)
		return AppAnomalyAlert(packageName, status, type, timestamp)

	}

	@ToJson
	override fun toJson(writer: JsonWriter, alert: AppAnomalyAlert?)
	{
		writer.beginObject()
		// A null alert still writes all four names: the status falls back to CLEAN and the other
		// values are passed as null.
		writer.name("result").value(getScanResultStatusFromAlertStatusCode(alert?.code).name)
		writer.name("s_package").value(alert?.packageName)
		writer.name("timestamp").value(alert?.timestamp)
		writer.name("app_anomaly_type").value(alert?.type?.code)
		writer.endObject()
	}

	companion object
	{
		fun getAlertStatusCodeFromScanResultStatus(result: String?): AlertStatusCode
		{
			// Matching is case-insensitive, so "infected" gives MALWARE. A null, empty or
			// unrecognised string gives CLEAN.
			return if (result.isNullOrEmpty())
			{
				AlertStatusCode.CLEAN
			}
			else if (result.equals("CLEAN", true))
			{
				AlertStatusCode.CLEAN
			}
			else if (result.equals("INFECTED", true))
			{
				AlertStatusCode.MALWARE
			}
			else if (result.equals("PUA", true))
			{
				AlertStatusCode.PUA
			}
			else
			{
				AlertStatusCode.CLEAN
			}
		}

		fun getAlertTypeFromCode(code: Int): AlertType
		{
			// Any code that doesn't equal one of the listed types' codes yields TYPE_GENERIC
			// rather than an error.
			return when (code)
			{
				AlertType.TYPE_GENERIC.code -> AlertType.TYPE_GENERIC
				AlertType.TYPE_WEBVIEW.code -> AlertType.TYPE_WEBVIEW
				AlertType.TYPE_PHISHING_LOGIN.code -> AlertType.TYPE_PHISHING_LOGIN
				AlertType.TYPE_OVERLAY.code -> AlertType.TYPE_OVERLAY
				AlertType.TYPE_PAYMENT.code -> AlertType.TYPE_PAYMENT
				AlertType.TYPE_ADVERTISEMENT.code -> AlertType.TYPE_ADVERTISEMENT
				AlertType.TYPE_INVISIBLE_ACTIVITY.code -> AlertType.TYPE_INVISIBLE_ACTIVITY
				AlertType.TYPE_HIDDEN_FROM_LAUNCHER.code -> AlertType.TYPE_HIDDEN_FROM_LAUNCHER
				AlertType.TYPE_LAUNCHER_ICON_CHANGED.code -> AlertType.TYPE_LAUNCHER_ICON_CHANGED
				AlertType.TYPE_LAUNCHER_LABEL_CHANGED.code -> AlertType.TYPE_LAUNCHER_LABEL_CHANGED
				AlertType.TYPE_DANGEROUS_PERMISSION.code -> AlertType.TYPE_DANGEROUS_PERMISSION

				else -> AlertType.TYPE_GENERIC
			}
		}

		fun getScanResultStatusFromAlertStatusCode(code: AlertStatusCode?): OPAppAnomalyScanResultStatus
		{
			// A null status maps to CLEAN, as does any status that isn't listed.
			return when (code)
			{
				AlertStatusCode.CLEAN -> OPAppAnomalyScanResultStatus.CLEAN
				AlertStatusCode.MALWARE -> OPAppAnomalyScanResultStatus.INFECTED
				AlertStatusCode.PUA -> OPAppAnomalyScanResultStatus.PUA

				else -> OPAppAnomalyScanResultStatus.CLEAN
			}
		}
	}
}
