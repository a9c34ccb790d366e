/*
 * Builds the actions of the autofill save notifications: opening the app, or opening the given
 * activity in capture mode with the stored capture session, so the captured form can be saved
 * once the user has logged in.
 */
package app.autofill.notify

import android.app.PendingIntent
import android.content.Context
import app.autofill3.AutofillIntentFactory

class PendingIntentFactory {

    fun createLaunchIntent(context: Context): PendingIntent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        return PendingIntent.getActivity(context, 0, intent, FLAGS)
    }

    fun createCaptureIntent(context: Context, activityName: String): PendingIntent {
        val intent = AutofillIntentFactory(context).createCaptureIntent(activityName).apply {
            // The session ParsedStructureManager.storeFeatureData keeps the captured form under.
            putExtra("capture_session", "password_capture_session")
        }
        return PendingIntent.getActivity(context, 1, intent, FLAGS)
    }

    private companion object {
        const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    }
}
