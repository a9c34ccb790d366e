/*
 * Converts between String and Gostr; null and empty strings both become an empty Gostr.
 */
package app.dns.net

import backend.Backend
import backend.Gostr

fun String?.toGostr(): Gostr? =
    if (isNullOrEmpty()) Backend.strOf("") else Backend.strOf(this)

fun Gostr?.toStr(): String? = this?.s
