/*
 * Delivers incoming push payloads inside the app as broadcast intents and builds the filter that
 * receivers use to match them. dispatchIncomingPush broadcasts synchronously, which also records
 * testing events, and then emits the same JSON to PushDataChannel from a background coroutine.
 * Regular pushes use the bdpush scheme with the target app as authority. CometChat pushes use
 * their own action, scheme and authority.
 */
package push

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import com.bd.android.connect.push.PushConstants
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal object PushUtils {
    @JvmStatic
    fun dispatchIncomingPush(context: Context, content: JSONObject) {
        broadcastPushContent(context, content)
        // Emission runs on its own Default-dispatcher scope, so this method returns without
        // waiting for collectors.
        CoroutineScope(Dispatchers.Default).launch {
            PushDataChannel.emitPushData(content)
        }
    }

    fun createIntentFilter(partnerId: String, appId: String, oldAppIds: Set<String> = emptySet()): IntentFilter {
        val intentFilter = IntentFilter("com.lantavia.fcm.intent.RECEIVE")
        val managementId = "$partnerId.connect_mgmt"
        intentFilter.addDataAuthority(appId, null)
        intentFilter.addDataAuthority(managementId, null)
        //register for old appIds pushes
        val distinctOldAppIds = oldAppIds.filterNot{ it == appId || it == managementId }
        distinctOldAppIds.forEach {
            intentFilter.addDataAuthority(it, null)
        }
        // Add a data scheme to mark the intent comes from push and not other source
        intentFilter.addDataScheme("bdpush")
        return intentFilter
    }

    @JvmStatic
    fun broadcastCometChatPush(context: Context, message: JSONObject) {
        BDUtils.logDebugDebug(PushConstants.TAG, "processCometChatPushContent() - message = $message")
        val extras = Bundle()
        var keys: MutableIterator<String> = message.keys() as MutableIterator<String>
        while (keys.hasNext()) {
            val key = keys.next()
            // Unlike broadcastPushContent, every value is copied here, each converted to its
            // string form by optString.
            extras.putString(key, message.optString(key))
        }
        val broadcastIntent = Intent("com.lantavia.cometchat.fcm.intent.RECEIVE")
        broadcastIntent.putExtras(extras)
        val builder = Uri.Builder()
        builder.scheme("cometchatpush")
        builder.authority("com.lantavia.chatandroidsdk")
        broadcastIntent.data = builder.build()
        BDUtils.logDebugDebug(PushConstants.TAG, "processCometChatPushContent() - sendBroadcast()")
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
    }

    @JvmStatic
    fun broadcastPushContent(context: Context, content: JSONObject) {
        // only the values that are JSON objects are copied into the extras, as strings
        val extras = Bundle()
        val keys = content.keys() as MutableIterator<String>
        while (keys.hasNext()) {
            val key = keys.next()
            if(content.get(key) is JSONObject) {
                extras.putString(key, content.optString(key))
            }
        }
        // The event is recorded before the broadcast is sent, and only when PushTestingManager
        // testing is enabled.
        PushTestingManager.recordPushEvent(content)

        val broadcastIntent = Intent("com.lantavia.fcm.intent.RECEIVE")
        broadcastIntent.putExtras(extras)
        //set partner package name inside data to receive only intents targeted at us
        val targetApp = BDUtils.getTargetAppId(extras)
        // With no target app the intent carries no data, and an intent without data does not match
        // a filter that declares a data scheme, such as the one from createIntentFilter.
        if (targetApp != null) {
            val builder = Uri.Builder()
            builder.scheme("bdpush")
            builder.authority(targetApp)
            broadcastIntent.data = builder.build()
        }
        BDUtils.logToFirebase(SharedUtils.getCrashReporter(), "PushService.onMessageReceived")
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
    }

}
