/*
 * Reads the inline suggestion presentation specs from an autofill fill request.
 */
package app.autofill4

import android.os.Build
import android.os.Parcelable
import android.service.autofill.FillRequest

/**
 * Extracts inline presentation spec from the fill request on [Build.VERSION_CODES.R] onwards
 */
fun FillRequest.extractInlineSpecs(): List<Parcelable>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and up, a request without inline suggestions gives an empty list rather than
        // null.
        inlineSuggestionsRequest?.inlinePresentationSpecs ?: emptyList()
    } else null
}
