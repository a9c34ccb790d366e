/*
 * Walks every window of an AssistStructure at construction time. It keeps EditText,
 * AutoCompleteTextView and HTML input nodes that carry hints in a private candidate list, and it
 * records the first web domain it sees. Candidates only become visible after updateNodes is called
 * with selectors. Each candidate gets its matched hints and a field type, and is then passed to
 * addNode, which fills fieldNodes, autofillIds and the lowercased hint index. The has*Hints checks
 * and resolveAutofillType read that hint list, so they find nothing until updateNodes has run.
 */
package autofill2

import android.app.assist.AssistStructure
import android.view.autofill.AutofillId
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import parsing.ParsedField
import app.autofill3.AutofillHints
import app.autofill3.HintMatcher
import java.util.Locale

class AutofillFieldCollector(structure: AssistStructure) {
    var webDomain: String? = null
        private set
    /**
     * Filled during traversal and read only by updateNodes.
     */
    private val candidateNodes = mutableListOf<ParsedField>()
    val fieldNodes = mutableListOf<ParsedField>()
    val autofillIds = mutableListOf<AutofillId>()
    /**
     * Holds every lowercased hint, with duplicates, one entry per hint of each added field.
     */
    private val hints = mutableListOf<String>()
    val packageName: String
    val nodesByHint = mutableMapOf<String, MutableList<ParsedField>>()

    init {
        packageName = structure.activityComponent.packageName
        collectWindows(structure)
    }

    private fun collectWindows(structure: AssistStructure) {
        (0 until structure.windowNodeCount)
            .map { structure.getWindowNodeAt(it) }
            .forEach { collectNodes(it.rootViewNode) }
    }

    fun addNode(field: ParsedField) {
        fieldNodes.add(field)
        field.autofillId?.let { autofillIds.add(it) }
        field.hints.forEach { hint ->
            val normalizedHint = hint.lowercase(Locale.ROOT)
            hints.add(normalizedHint)
            nodesByHint.getOrPut(normalizedHint) { mutableListOf() }.add(field)
        }
    }

    /**
     * Account wins over credit card and identity when several match, and the result still falls
     * back to account when nothing matches.
     */
    fun resolveAutofillType(selectors: List<Selector>): String {
        return when {
            hasAccountHints(selectors) -> "autofill_account"
            hasCreditCardHints() -> "autofill_cc"
            hasIdentityHints() -> "autofill_identity"
            else -> "autofill_account"
        }
    }

    fun hasAutofillTarget(selectors: List<Selector>): Boolean {
        return hasAccountHints(selectors) || hasIdentityHints() || hasCreditCardHints()
    }

    fun hasCreditCardHints(): Boolean {
        return HintMatcher.matchesAnyHint(AutofillHints.creditCardHints, hints)
    }

    fun hasIdentityHints(): Boolean {
        return HintMatcher.matchesAnyHint(AutofillHints.personalHints, hints)
    }

    fun hasAccountHints(selectors: List<Selector>): Boolean {
        // Merges the built-in login hints with each selector's secondary and primary keywords, and
        // null keyword lists add nothing.
        val accountHints = buildList {
            addAll(AutofillHints.loginHints)
            selectors.forEach { selector ->
                addAll(selector.selectorData.username.orEmpty())
                addAll(selector.selectorData.password.orEmpty())
            }
        }

        return HintMatcher.matchesAnyHint(accountHints, hints)
    }

    /**
     * Calling this twice adds each candidate again, which repeats its entries in fieldNodes,
     * autofillIds, hints and nodesByHint.
     */
    fun updateNodes(selectors: List<Selector>) {
        for (parsedField in candidateNodes) {
            parsedField.setMatchedHints(ParsedField.matchHints(parsedField.hints, selectors))
            parsedField.setFieldType(
                ParsedField.resolveFieldType(
                    parsedField.hints,
                    parsedField.fieldInfo,
                    selectors,
                ),
            )
            if (parsedField.hints.isNotEmpty()) {
                addNode(parsedField)
            }
        }
    }

    fun collectNodes(node: AssistStructure.ViewNode?) {
        if (node == null) return

        // Only the first non-null web domain in traversal order is kept.
        if (webDomain == null && node.webDomain != null) {
            webDomain = node.webDomain
        }

        // Only editable text views and HTML input elements are treated as fillable fields
        val htmlTag = node.htmlInfo?.tag?.lowercase(Locale.ROOT)
        if (node.className == "android.widget.EditText" ||
            node.className == "android.widget.AutoCompleteTextView" ||
            htmlTag == "input"
        ) {
            val parsedField = ParsedField(node)
            if (parsedField.hints.isNotEmpty()) {
                candidateNodes.add(parsedField)
            }
        }

        // Depth-first and pre-order, so a parent is examined before its children.
        val children = (0 until node.childCount).map { node.getChildAt(it) }
        for (child in children) {
            collectNodes(child)
        }
    }

    companion object {
        fun create(structure: AssistStructure): AutofillFieldCollector {
            return AutofillFieldCollector(structure)
        }
    }
}
