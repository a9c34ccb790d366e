/*
 * Pads byte arrays to a multiple of four with '=' and logs empty strings.
 */
package app.util

fun ByteArray.padBase64(): ByteArray {
    val remainder = this.size % 4
    if (remainder == 0) return this
    // Ten bytes leave remainder 2, so two '=' bytes follow.
    val paddingSize = 4 - remainder
    val padding = ByteArray(paddingSize) { '='.code.toByte() }
    return this + padding
}

fun String.logIfEmpty(tag: String, message: String): String {
    if (this.isEmpty()) {
        AppLogger.e(tag, message)
    }
    return this
}
