/*
 * Builds one autofill dataset from a parsed screen structure and the values carried in a method
 * call. All the work happens during construction: if the structure has a target for the selectors,
 * dispatch picks one category and the subclass fill method runs. That method calls fillField per
 * field, which finds nodes by hint and adds each value to the shared dataset builder. Callers read
 * datasetBuilder afterwards; it stays null when nothing matched.
 */
package autofill5

import android.os.Build
import android.service.autofill.Dataset
import android.service.autofill.Field
import android.service.autofill.InlinePresentation
import android.service.autofill.Presentations
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import autofill2.AutofillFieldCollector
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import parsing.ParsedField
import io.flutter.plugin.common.MethodCall

@RequiresApi(Build.VERSION_CODES.O)
internal abstract class FillStrategy(
    private val call: MethodCall,
    private val parsedStructure: AutofillFieldCollector,
    private val presentation: RemoteViews,
    private val inlinePresentation: InlinePresentation?,
    val selectors: List<Selector>
) {

    /**
     * Null unless dispatch matched a category; fillValue does nothing while it is null.
     */
    var datasetBuilder: Dataset.Builder? = null
        private set

    /**
     * Runs in the base constructor, so subclass overrides execute before subclass instance
     * properties are initialized; they may rely only on constructor arguments and companion
     * constants.
     */
    init {
        if (parsedStructure.hasAutofillTarget(selectors)) {
            dispatch()
        }
    }

    private fun dispatch() {
        // Categories are tried in the order login, identity, credit card, and only the first match
        // creates a builder and fills.
        when {
            parsedStructure.hasAccountHints(selectors) -> {
                datasetBuilder = Dataset.Builder()
                fillLogin()
            }

            parsedStructure.hasIdentityHints() -> {
                datasetBuilder = Dataset.Builder()
                fillIdentity()
            }

            parsedStructure.hasCreditCardHints() -> {
                datasetBuilder = Dataset.Builder()
                fillCreditCard()
            }
        }
    }

    private fun fillWithPresentations(
        builder: Dataset.Builder,
        value: String,
        id: AutofillId
    ) {
        val presentations = Presentations.Builder().apply {
            inlinePresentation?.let { setInlinePresentation(it) }
        }
            .setMenuPresentation(presentation)
            .build()

        builder.setField(
            id,
            Field.Builder().setValue(AutofillValue.forText(value))
                .setPresentations(presentations).build()
        )
    }

    private fun fillWithValue(
        builder: Dataset.Builder,
        value: String,
        id: AutofillId
    ) {
        // Inline suggestions are attached only on API 30 and above; the menu RemoteViews is always
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            inlinePresentation?.let { builder.setInlinePresentation(it) }
        }
        builder.setValue(id, AutofillValue.forText(value), presentation)
    }

    fun fillField(
        fieldName: String,
        hints: List<String>
    ) {
        // A missing argument fills the matched fields with an empty string.
        val value: String = call.argument<String>(fieldName) ?: ""
        findFieldsByHints(hints).forEach { field ->
            fillValue(field.autofillId!!, value)
        }
    }

    private fun findFieldsByHints(hints: List<String>): List<ParsedField> {
        val results = mutableListOf<ParsedField>()
        for (hint in hints) {
            // Hints are lowercased before lookup; a field matching two hints appears twice in the
            // result and is filled twice with the same value.
            results += parsedStructure.nodesByHint[hint.lowercase()] ?: emptyList()
        }
        return results
    }

    fun fillValue(
        autofillId: AutofillId,
        value: String
    ) {
        datasetBuilder?.run {
            // API 33 and above builds a Field with Presentations; older versions use the per-value
            // setter with the RemoteViews.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                fillWithPresentations(this, value, autofillId)
            } else {
                fillWithValue(this, value, autofillId)
            }
        }
    }

    abstract fun fillLogin()

    abstract fun fillCreditCard()

    abstract fun fillIdentity()
}
