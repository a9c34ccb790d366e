/*
 * Reports whether any non-null hint, lowercased, equals a whole entry of searchIn; null hints are
 * skipped and an empty list gives false.
 */
package app.autofill3

internal object HintMatcher {
    fun matchesAnyHint(hints: List<String?>, searchIn: List<String>): Boolean {
        if (hints.isEmpty()) return false
        for (hint in hints) {
            if (hint != null) {
                val lowerHint = hint.lowercase()
                if (lowerHint in searchIn) {
                    return true
                }
            }
        }
        return false
    }
}
