/*
 * Tests whether a string contains any of several terms as substrings. Case is ignored by default.
 */
package app.autofill4

/**
 * Checks if any of the terms in the provided list are contained
 * within this string.
 *
 * @param terms List of words to check against the string.
 * @param ignoreCase `true` if the search should ignore case sensitivity; default true.
 * @return `true` if any term is found in the string, `false` otherwise.
 */
fun String.containsAnyTerm(
    terms: List<String>,
    ignoreCase: Boolean = true
): Boolean {
    // An empty list gives false. An empty term inside a non-empty list matches every string,
    // because contains("") is true.
    return if (terms.isEmpty()) {
        false
    } else {
        // Stops at the first match. For example, "Email address" with the terms ["MAIL"] gives
        // true when ignoreCase is true.
        terms.any { this.contains(it, ignoreCase = ignoreCase) }
    }
}
