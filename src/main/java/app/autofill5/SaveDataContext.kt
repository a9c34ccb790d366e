/*
 * Groups what a save request needs: context, activity name, platform request and callback.
 */
package app.autofill5

import android.content.Context
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest

data class SaveDataContext(
    val context: Context,
    val activityName: String,
    val request: SaveRequest,
    val callback: SaveCallback
)
