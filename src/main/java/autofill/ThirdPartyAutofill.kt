/*
 * Asks a content provider inside a given package whether that package offers a third-party
 * autofill mode and whether that mode is on, and returns both answers as a map with the keys
 * "isAvailable" and "isEnabled". The batch method runs the single-package query once for each
 * non-empty name. A separate check builds an application-preferences intent and returns whatever
 * IntentExtras.launchBrowser reports for it.
 */
package autofill

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.autofill4.launchBrowser

object ThirdPartyAutofill {

    // A package without the provider reports its third-party mode as unavailable and disabled.
    fun getThirdPartyAutofillState(context: Context, packageName: String): Map<String, Boolean> {
        val contentUri = Uri.Builder()
                .scheme("content")
                .authority("$packageName.AutofillThirdPartyModeContentProvider")
                .appendPath("autofill_third_party_mode")
                .build()
        val resultCursor = context.contentResolver.query(contentUri, arrayOf("autofill_third_party_state"), null, null, null)
        // A null cursor leaves this null, and the cursor is closed only inside the let.
        val isAvailable = resultCursor?.also {
            it.moveToFirst()
        }?.let {
            val columnStatus = try {
                // A missing column yields 0, so any value other than 1 means disabled.
                if (it.count > 0) it.getInt(it.getColumnIndexOrThrow("autofill_third_party_state")) else 0
            } catch (iae: IllegalArgumentException) { 0 }
            it.close()
            columnStatus == 1
        }
        // Availability only means the query returned a cursor, whatever the column held.
        return mapOf(
            "isAvailable" to (resultCursor != null),
            "isEnabled" to (isAvailable ?: false)
        )
    }

    fun getThirdPartyAutofillStates(context: Context, packageNames: List<String>): Map<String, Map<String, Boolean>> =
        mutableMapOf<String, Map<String, Boolean>>().also { map ->
            packageNames.forEach { packageName ->
                if (packageName.isNotEmpty()) {
                    // A name that appears twice is queried again and overwrites its earlier entry.
                    map[packageName] = getThirdPartyAutofillState(context, packageName)
                }
            }
        }

    fun hasPreferencesActivity(context: Context, packageName: String): Boolean {
        val intent = Intent(Intent.ACTION_APPLICATION_PREFERENCES)
        return intent.launchBrowser(context, packageName)
    }

}
