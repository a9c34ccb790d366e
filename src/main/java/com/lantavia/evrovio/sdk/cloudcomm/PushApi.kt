/*
 * Registers the app for event pushes and passes incoming push payloads on to the push dispatcher.
 * setupPush needs EvroVioProvider.appId. It gets the PushManager, starting it on first use, and
 * waits until the manager has finished starting. It then registers under the event topic and
 * reports the resulting push id through the listener. handlePush passes raw payloads on together
 * with the provider context.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import android.content.Context
import com.bd.android.shared.NotInitializedException
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import org.json.JSONException
import org.json.JSONObject
import push.PushListener
import push.PushManager
import push.PushUtils

object PushApi : CloudPushInterface {
    private const val TAG = "PushApi"
    private const val TOPIC_EVENT = "event"

    @Throws(JSONException::class)
    override fun handlePush(payload: JSONObject) {
        PushUtils.dispatchIncomingPush(EvroVioProvider.context, payload)
    }

    fun setupPush(onCompleteListener: (response: EvroVioResponse<*, *>) -> Unit) {
        val appId = EvroVioProvider.appId
        // Without an app id nothing is registered, and the listener gets an AppId configuration
        // error at once.
        if (appId == null) {
            onCompleteListener.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
            return
        }

        val pushManager = getPushManager(EvroVioProvider.context)
        pushManager.runAfterInit("event_nimbus|$appId|null") {
            // If isRegistered is false, registration is skipped and the listener still gets
            // Success, with a null pushId.
            if (pushManager.isRegistered) {
                // A missing current push id is sent as an empty string.
                val currentId = pushManager.pushId ?: ""
                pushManager.registerPush(
                    currentId, "", appId, TOPIC_EVENT, null, object : PushListener {
                        override fun onPushNimbusRegister(pushId: String?) {
                            onCompleteListener.invoke(EvroVioResponse.Success(PushResult(pushId)))
                        }

                        // Only the nimbus callback completes the listener; the Google token
                        // callback does nothing.
                        override fun onPushGoogleRegister(token: String?, id: String?) {}
                    })
            } else {
                onCompleteListener.invoke(EvroVioResponse.Success(PushResult(null)))
            }
        }
    }

    private fun getPushManager(ctx: Context): PushManager {
        // If getInstance throws NotInitializedException, the manager is started with ctx and
        // fetched again; the !! turns a null instance into an exception.
        return try {
            PushManager.getInstance()!!
        } catch (e: NotInitializedException) {
            PushManager.init(ctx)
            PushManager.getInstance()!!
        }
    }
}
