/*
 * Turns scheduled work into push broadcasts. doWork reads an action from the worker's input data,
 * builds a PendingIntent aimed at PushReceiver that copies the relevant input keys into extras,
 * and sends it, so the actual register, send or unregister call runs in PushReceiver. Work ends as
 * success without sending anything when no user is logged in, and as failure for an unknown
 * action. The companion's isTaskScheduled lets callers check WorkManager for running or enqueued
 * work under a tag.
 */
package com.bd.android.connect.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.Worker
import com.bd.android.shared.BDUtils
import com.bd.android.shared.getSafeWMInstance
import connect.login.ConnectSessionState
import org.json.JSONObject

class PushAlarmsWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    val appContext: Context = context.applicationContext

    fun createRegistrationIntent(inputData: Data): PendingIntent {

        // A missing sender becomes an empty string, which is still carried as an extra and fed to
        // requestCode.
        val sender = inputData.getString("INTENT_EXTRAS_SENDER") ?: ""

        val intent = Intent(appContext, PushReceiver::class.java)
        intent.action = "com.lantavia.fcm.intent.REGISTRATION"

        intent.putExtra("INTENT_EXTRAS_SENDER", sender)

        // Broadcast PendingIntents with the same request code, action and component are treated as
        // one. A repeat for the same sender therefore reuses the existing one, and
        // FLAG_UPDATE_CURRENT replaces its extras.
        return PendingIntent.getBroadcast(appContext, PushConstants.requestCode(sender), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun createSendOrUnregisterIntent(inputData: Data): PendingIntent {

        val topic = inputData.getString("push_topic") ?: ""
        val sender = inputData.getString("INTENT_EXTRAS_SENDER") ?: ""
        val appId = inputData.getString("app_id") ?: ""
        // google_id and connect_destination stay nullable and become extras only when present.
        // PushReceiver's send branch returns without action if google_token is missing.
        val googleId = inputData.getString("google_id")
        val register = inputData.getBoolean("register", false)
        val destination = inputData.getString("connect_destination")

        val intent = Intent(appContext, PushReceiver::class.java)
        // The broadcast action is chosen by the register flag, not by the action doWork matched.
        // Input marked SEND but with register false is sent as UNREGISTER.
        intent.action = if (register) "com.lantavia.fcm.intent.SEND" else "com.lantavia.push.intent.UNREGISTER"

        intent.putExtra("push_topic", topic)
        intent.putExtra("INTENT_EXTRAS_SENDER", sender)
        intent.putExtra("app_id", appId)

        googleId?.let { intent.putExtra("google_token", googleId) }
        destination?.let { intent.putExtra("connect_destination", destination) }

        // The tag is built from sender, appId and topic, plus the destination parsed as a
        // JSONObject when one is given.
        val tag = if (destination == null) {
            PushHttpRequest.buildTag(sender, appId, topic, null)
        } else {
            PushHttpRequest.buildTag(sender, appId, topic, JSONObject(destination))
        }
        // Unregister appends "unregister" to the tag before hashing. For a tag T, a send uses
        // requestCode(T) and an unregister uses requestCode("Tunregister"), so the two do not
        // overwrite each other's extras.
        return PendingIntent.getBroadcast(appContext, if (!register) PushConstants.requestCode("${tag}unregister") else PushConstants.requestCode(tag), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    override fun doWork(): Result {
        // A logged-out user counts as success, so no broadcast is sent and nothing is reported as
        // failed.
        if(!ConnectSessionState.isUserLoggedIn()) {
            BDUtils.logDebugInfo(TAG, "Worker result: user not logged in!")
            return Result.success()
        }

        val action = inputData.getString("com.lantavia.fcm.intent.ACTION")
        val pendingIntent = when(action) {
            "com.lantavia.fcm.intent.REGISTRATION" -> { this.createRegistrationIntent(inputData) }

            "com.lantavia.fcm.intent.SEND" -> { this.createSendOrUnregisterIntent(inputData) }

            "com.lantavia.push.intent.UNREGISTER" -> { this.createSendOrUnregisterIntent(inputData) }

            else -> { null }
        }

        BDUtils.logDebugInfo(TAG, "doWork() -> action: $action --- pendingIntent: $pendingIntent")

        if (pendingIntent != null) {
            // send() only hands the broadcast to PushReceiver. Success is returned once it is
            // dispatched, not once the push request completes.
            pendingIntent.send()
            BDUtils.logDebugInfo(TAG, "AlarmWorker success")
            return  Result.success()
        } else {
            BDUtils.logDebugInfo(TAG, "AlarmWorker failure")
            return Result.failure()
        }
    }

    companion object {
        val TAG = PushAlarmsWorker::class.java.simpleName

        fun isTaskScheduled(tag: String, context: Context): Boolean {
            return try {
                val workerInstance = context.getSafeWMInstance()
                // get() blocks until WorkManager returns the list. Any exception, including one
                // from getSafeWMInstance, is reported as not scheduled.
                val workStatuses = workerInstance.getWorkInfosByTag(tag).get()
                val isScheduled = workStatuses.any {
                    // Only RUNNING and ENQUEUED count. Succeeded, failed, cancelled or blocked
                    // work is treated as not scheduled.
                    it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
                }
                BDUtils.logDebugInfo(TAG, "Is task with tag ->$tag<- " +
                        "scheduled? -> $isScheduled")
                isScheduled
            } catch (e: Exception) {
                BDUtils.logDebugInfo(TAG, "Task with tag ->$tag<- is not scheduled! " +
                        "Scheduling now...")
                false
            }
        }
    }
}
