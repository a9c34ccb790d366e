/*
 * Field values computed for events and for the common fields: the subscription type and level of
 * an app id, the session's telemetry metadata, and the OS flavour.
 */
package com.lantavia.karma.http.request

import android.content.Context
import android.content.pm.PackageManager
import com.bd.android.connect.subscriptions.SubscriptionService
import connect.login.ConnectSessionState
import org.json.JSONObject

/**
 * The two subscription descriptors joined with "_", leaving out missing ones, e.g. source "store"
 * and term "yearly" give "store_yearly"; neither gives an empty string.
 */
fun getSubscriptionType(first: String?, second: String?): String =
    listOfNotNull(first, second).filter { it.isNotEmpty() }.joinToString("_")

/**
 * The level the subscription grants the app (its app_params), else the subscription's level id.
 */
fun getSubscriptionLevel(subscriptionService: SubscriptionService, fullAppId: String): String? =
    subscriptionService.getAppParams(fullAppId) ?: subscriptionService.getSubscriptionLevelId(fullAppId)

/**
 * The key-value pairs of the session's telemetry metadata (a JSON object kept by the connect
 * session); empty when there is none or it is not an object.
 */
fun getTelemetryMetadataFields(): Map<String, Any> {
    val metadata = ConnectSessionState.getTelemetryMetadata() ?: return emptyMap()
    return try {
        val json = JSONObject(metadata)
        json.keys().asSequence().associateWith { json.get(it) }
    } catch (e: Exception) {
        emptyMap()
    }
}

/**
 * Android Go when the Go edition's marker app (e.g. Gmail Go) is installed, else Android.
 */
fun getOsType(context: Context, goPackageName: String): String =
    try {
        context.packageManager.getPackageInfo(goPackageName, 0)
        CommonFields.ANDROID_GO_OS_TYPE
    } catch (e: PackageManager.NameNotFoundException) {
        CommonFields.ANDROID_OS_TYPE
    }
