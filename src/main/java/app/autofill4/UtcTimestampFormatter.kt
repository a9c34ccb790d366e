/*
 * Formats a Date as a UTC timestamp with milliseconds, such as 2024-01-05T08:03:09.042Z. A new
 * formatter is built on every call, so callers share no formatter state.
 */
package app.autofill4

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object UtcTimestampFormatter {

    /**
     * Formats the given [date] (defaults to the current time)
     * into the ISO 8601 UTC format:
     *  `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'`.
     *
     * This format always appends a 'Z' to indicate UTC time.
     */
    fun formatUtcTimestamp(date: Date = Date()): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // Without this line the device's default zone would be used, while the literal 'Z'
            // would still claim UTC.
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return dateFormat.format(date)
    }
}
