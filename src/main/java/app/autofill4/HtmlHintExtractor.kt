/*
 * Gathers candidate autofill hints from the HTML attributes of a web field. It keeps values only
 * for a fixed set of attribute names.
 */
package app.autofill4

import android.view.ViewStructure

/**
 * Extracts autofill hints from the [android.view.ViewStructure.HtmlInfo]
 * attributes
 */
fun ViewStructure.HtmlInfo.collectAutofillHints(): List<String> {
    val possibleKeys = setOf(
        "id",
        "name",
        "label",
        "ua-autofill-hints",
        "crowdsourcing-autofill-hints",
        "computed-autofill-hints"
    )

    val hints = mutableListOf<String>()
    attributes?.forEach { attrPair ->
        if (attrPair.first in possibleKeys) {
            // Values are lowercased and trimmed, so " Email " becomes "email". Null values are
            // skipped, and duplicates and empty strings are kept.
            attrPair.second?.let { hints.add(it.lowercase().trim()) }
        }
    }
    return hints
}
