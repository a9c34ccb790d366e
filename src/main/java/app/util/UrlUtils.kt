/*
 * Checks that the whole string, not just part of it, matches Android's WEB_URL pattern.
 */
package app.util

import android.util.Patterns

fun String.isWebUrl(): Boolean {
    return Patterns.WEB_URL.matcher(this).matches()
}
