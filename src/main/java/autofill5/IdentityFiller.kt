/*
 * Fills identity fields (first and last name, state or county, phone, company, country and
 * address) from call arguments, using only the fixed hint lists.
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
internal class IdentityFiller(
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
        throw NotImplementedError("")
    }

    override fun fillIdentity() {
        // All seven fields are attempted; a field with no matching node on screen is skipped, and
        // one without an argument gets an empty string.
        for (field in IDENTITY_FIELDS) {
            fillField(field.name, field.hints)
        }
    }

    companion object {
        /**
         * Held in the companion so it exists before the base constructor calls fillIdentity; the
         * hint lists are read once, at that initialization.
         */
        private val IDENTITY_FIELDS = listOf(
            FieldFillMetadata("identity_first_name", AutofillHints.firstNameHints),
            FieldFillMetadata("identity_last_name", AutofillHints.lastNameHints),
            FieldFillMetadata("identity_state_county", AutofillHints.stateHints),
            FieldFillMetadata("identity_phone_number", AutofillHints.phoneHints),
            FieldFillMetadata("identity_company", AutofillHints.companyHints),
            FieldFillMetadata("identity_country", AutofillHints.countryHints),
            FieldFillMetadata("identity_address", AutofillHints.addressHints),
        )
    }
}
