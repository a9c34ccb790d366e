/*
 * Holds everything one autofill fill request needs: the calling activity and package, the request,
 * its cancellation signal and the response callback.
 */
package app.autofill5

import android.content.Context
import android.os.CancellationSignal
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest

data class AutofillContext(
    val context: Context,
    val activityName: String,
    val packageName: String,
    val request: FillRequest,
    val cancellationSignal: CancellationSignal,
    val callback: FillCallback,
)
