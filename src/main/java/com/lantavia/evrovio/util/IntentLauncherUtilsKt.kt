/*
 * Starts the host app's launcher activity with a string attached under the "payload" key.
 */
@file:JvmName("IntentLauncherUtilsKt")

package com.lantavia.evrovio.util

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf

// Create an intent to launch the app with the additional data
fun launchAppWithPayloadIntent(context: Context, payloadIntentValue: String) {
  val appPackageName = context.applicationContext.packageName
  // If the package has no launch activity, the function returns and nothing is started.
  val launchIntent =
    context.packageManager.getLaunchIntentForPackage(appPackageName) ?: return
  // NEW_TASK is required when context is not an Activity, for example an application or service
  // context.
  launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  launchIntent.putExtras(bundleOf("payload" to payloadIntentValue))

  // Start the activity using the intent
  context.startActivity(launchIntent)
}
