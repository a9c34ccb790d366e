/*
 * Fills card number, holder name, CVC, expiry month and expiry year from call arguments, each
 * field located by its fixed hint list; selectors add no hints on this path.
 */
package autofill5

import android.os.Build
import android.service.autofill.InlinePresentation
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import app.autofill3.AutofillHints
import autofill2.AutofillFieldCollector
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import io.flutter.plugin.common.MethodCall

@RequiresApi(Build.VERSION_CODES.O)
internal class CreditCardFiller(
    call: MethodCall,
    parsedStructure: AutofillFieldCollector,
    presentation: RemoteViews,
    inlinePresentation: InlinePresentation?,
    selectors: List<Selector>
) : FillStrategy(call, parsedStructure, presentation, inlinePresentation, selectors) {

    override fun fillLogin() {
        throw NotImplementedError("")
    }

    override fun fillCreditCard() {
        // Fields are filled in list order, each reading its own argument and falling back to an
        // empty string.
        for (field in CREDIT_CARD_FIELDS) {
            fillField(field.name, field.hints)
        }
    }

    override fun fillIdentity() {
        throw NotImplementedError("")
    }

    companion object {
        /**
         * Built once when the companion is initialized, which happens before the base constructor
         * calls fillCreditCard, so the list is ready during dispatch.
         */
        private val CREDIT_CARD_FIELDS = listOf(
            FieldFillMetadata("credit_card_number", AutofillHints.cardNumberHints),
            FieldFillMetadata("credit_card_name", AutofillHints.nameOnCardHints),
            FieldFillMetadata("credit_card_cvc", AutofillHints.cvvHints),
            FieldFillMetadata("expiration_month", AutofillHints.expiryMonthHints),
            FieldFillMetadata("expiration_year", AutofillHints.expiryYearHints)
        )
    }
}
