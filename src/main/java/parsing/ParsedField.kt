/*
 * One fillable field of an AssistStructure: its autofill id, its hints (the view's autofill
 * hints, its hint text, its resource id name and its HTML hint attributes, lowercased and trimmed),
 * its input type and the text it currently holds. Once selectors are known, its hints are narrowed
 * to the ones that match a known hint or a selector, and it gets a field type: the key the fill
 * and save flows use for it, such as "website_password_username", or "" when none fits.
 */
package parsing

import android.app.assist.AssistStructure
import android.text.InputType
import android.view.autofill.AutofillId
import app.autofill3.AutofillHints
import app.autofill4.collectAutofillHints
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector

class ParsedField(node: AssistStructure.ViewNode) {
    val autofillId: AutofillId? = node.autofillId

    var hints: List<String> = buildList {
        node.autofillHints?.let { addAll(it) }
        node.hint?.let { add(it) }
        node.idEntry?.let { add(it) }
        node.htmlInfo?.let { addAll(it.collectAutofillHints()) }
    }.map { it.lowercase().trim() }.filter { it.isNotEmpty() }.distinct()
        private set

    val fieldInfo: Int = node.inputType

    val data: String = node.autofillValue?.takeIf { it.isText }?.textValue?.toString().orEmpty()

    var type: String = ""
        private set

    fun setMatchedHints(matchedHints: List<String>) {
        hints = matchedHints
    }

    fun setFieldType(fieldType: String) {
        type = fieldType
    }

    companion object {
        private fun List<String>.hasHint(hints: List<String>): Boolean =
            any { known -> hints.any { it.equals(known, ignoreCase = true) } }

        /** The hints that a known hint list or a selector names. */
        fun matchHints(hints: List<String>, selectors: List<Selector>): List<String> {
            val known = buildList {
                addAll(AutofillHints.allHints)
                selectors.forEach { selector ->
                    addAll(selector.selectorData.username.orEmpty())
                    addAll(selector.selectorData.password.orEmpty())
                }
            }
            return hints.filter { hint -> known.any { it.equals(hint, ignoreCase = true) } }
        }

        /**
         * Password fields come first (a password input type counts too), then usernames; selector
         * hints count as login hints. Card and identity fields follow, named like the call
         * arguments of the fill flow.
         */
        fun resolveFieldType(hints: List<String>, fieldInfo: Int, selectors: List<Selector>): String {
            val variation = fieldInfo and InputType.TYPE_MASK_VARIATION
            val isPasswordInput = (fieldInfo and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
                (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
            val selectorUsernames = selectors.flatMap { it.selectorData.username.orEmpty() }
            val selectorPasswords = selectors.flatMap { it.selectorData.password.orEmpty() }
            return when {
                isPasswordInput || (AutofillHints.passwordHints + selectorPasswords).hasHint(hints) ->
                    "website_password_password"
                (AutofillHints.usernameHints + selectorUsernames).hasHint(hints) -> "website_password_username"
                AutofillHints.cardNumberHints.hasHint(hints) -> "credit_card_number"
                AutofillHints.nameOnCardHints.hasHint(hints) -> "credit_card_name"
                AutofillHints.cvvHints.hasHint(hints) -> "credit_card_cvc"
                AutofillHints.expiryMonthHints.hasHint(hints) -> "expiration_month"
                AutofillHints.expiryYearHints.hasHint(hints) -> "expiration_year"
                AutofillHints.firstNameHints.hasHint(hints) -> "identity_first_name"
                AutofillHints.lastNameHints.hasHint(hints) -> "identity_last_name"
                AutofillHints.stateHints.hasHint(hints) -> "identity_state_county"
                AutofillHints.phoneHints.hasHint(hints) -> "identity_phone_number"
                AutofillHints.companyHints.hasHint(hints) -> "identity_company"
                AutofillHints.countryHints.hasHint(hints) -> "identity_country"
                AutofillHints.addressHints.hasHint(hints) -> "identity_address"
                else -> ""
            }
        }
    }
}
