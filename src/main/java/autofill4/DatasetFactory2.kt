/*
 * Builds autofill datasets from stored accounts and cards, plus placeholder and
 * authentication-gated datasets that cover every parsed field. buildDataset picks the account or
 * card path by secret type. Each path finds target fields by hint through findMatchingFields, then
 * writes one value per matched field through addField. addField takes the API 33
 * Field/Presentations route or the legacy setters, and both ask createInlinePresentation for an
 * inline suggestion built from the request's first inline spec. An optional IntentSender is
 * attached as dataset authentication, so the platform runs it before filling.
 */
package autofill4

import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.service.autofill.Dataset
import android.service.autofill.Field
import android.service.autofill.FillRequest
import android.service.autofill.InlinePresentation
import android.service.autofill.Presentations
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import app.autofill3.AutofillHints
import app.autofill4.buildInlinePresentation
import app.autofill4.extractInlineSpecs
import autofill2.AutofillFieldCollector
import auth.AuthConfig
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Account
import com.lantavia.loki_mobile_plugin.domain.model.autofill.CreditCard
import com.lantavia.loki_mobile_plugin.domain.model.autofill.NativeSecret
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import loki.plugin.FillFlags
import loki.plugin.StringIds
import loki.plugin.ViewIds
import parsing.ParsedField
import java.util.Locale

class DatasetFactory2(val context: Context, val configManager: AuthConfig) {

    // API 33+ fills through Field/Presentations; older releases use the legacy setters
    fun addField(
        request: FillRequest?,
        builder: Dataset.Builder,
        label: String,
        value: String,
        packageName: String,
        autofillId: AutofillId,
        layoutId: Int
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addFieldApi33(request, builder, label, value, packageName, autofillId, layoutId)
        } else {
            addFieldLegacy(request, builder, label, value, packageName, autofillId, layoutId)
        }
    }

    fun addFieldApi33(
        request: FillRequest?,
        builder: Dataset.Builder,
        label: String,
        value: String,
        packageName: String,
        autofillId: AutofillId,
        layoutId: Int
    ) {
        val presentationBuilder = Presentations.Builder()
        // The inline chip is added only when a request is given and it yields an inline spec. The
        // dropdown RemoteViews is always set as the menu presentation.
        var inlineBuilder: InlinePresentation? = null
        if (request != null) {
            inlineBuilder = this.createInlinePresentation(request, label)
        }
        if (inlineBuilder != null) {
            presentationBuilder.setInlinePresentation(inlineBuilder)
        }
        // RemoteViews inflates layoutId from the resources of packageName, so packageName must
        // name the package that owns that layout.
        val view = RemoteViews(packageName, layoutId)
        view.setTextViewText(ViewIds.TEXT, label)
        view.setContentDescription(ViewIds.TEXT, label)
        val presentations = presentationBuilder.setMenuPresentation(view).build()
        builder.setField(
            autofillId,
            Field.Builder().setValue(AutofillValue.forText(value)).setPresentations(
                presentations
            ).build()
        )
    }

    fun addFieldLegacy(
        request: FillRequest?,
        builder: Dataset.Builder,
        label: String,
        value: String,
        packageName: String,
        autofillId: AutofillId,
        layoutId: Int
    ) {
        // On this path the inline presentation belongs to the whole dataset, so each call replaces
        // it and the label of the last added field is the one shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && request != null) {
            val inlineBuilder = this.createInlinePresentation(request, label)
            if (inlineBuilder != null) {
                builder.setInlinePresentation(inlineBuilder)
            }
        }
        val view = RemoteViews(packageName, layoutId)
        view.setTextViewText(ViewIds.TEXT, label)
        view.setContentDescription(ViewIds.TEXT, label)
        builder.setValue(autofillId, AutofillValue.forText(value), view)
    }

    fun buildDataset(
        request: FillRequest?,
        packageName: String,
        secret: NativeSecret,
        parsedStructure: AutofillFieldCollector,
        sender: IntentSender?,
        selectors: List<Selector>
    ): Dataset? {
        // Anything that is not an account type is cast to CreditCard, so callers must only pass
        // those two kinds of secret.
        if (NativeSecret.isAccountType(secret.type)) {
            return this.buildAccountDataset(request, packageName, secret as Account, parsedStructure, sender, selectors)
        }
        return this.buildCardDataset(request, packageName, secret as CreditCard, parsedStructure, sender)
    }

    fun buildAccountDataset(
        request: FillRequest?,
        packageName: String,
        account: Account,
        parsedStructure: AutofillFieldCollector,
        sender: IntentSender?,
        selectors: List<Selector>
    ): Dataset?  {
        val builder = Dataset.Builder()
        // Built-in hints come first and selector hints are appended after them, so
        // findMatchingFields returns built-in matches ahead of selector matches.
        val usernameHints = mutableListOf<String>()
        val autofillHints = AutofillHints
        usernameHints += autofillHints.usernameHints
        val passwordHints = mutableListOf<String>()
        passwordHints += autofillHints.passwordHints
        for (selector in selectors) {
            // A selector with no username or password selectors adds nothing rather than failing.
            usernameHints += selector.selectorData.username ?: emptyList<String>()
            passwordHints += selector.selectorData.password ?: emptyList<String>()
        }
        val matchingFields = this.findMatchingFields(parsedStructure, usernameHints)
        if (!matchingFields.isEmpty()) {
            // Only the first match is filled. For example, with hints [a, b] and fields under
            // both, the field found under a wins because its hint comes first.
            val usernameField = matchingFields.first()
            // Both the username and the password entries show the account name as their label.
            val label = account.name
            val username = account.username
            // A matched field without an autofill id makes this throw a NullPointerException.
            val usernameId = usernameField.autofillId!!
            this.addField(request, builder, label, username, packageName, usernameId, FillFlags.VALUE)
        }
        val fields = this.findMatchingFields(parsedStructure, passwordHints)
        if (!fields.isEmpty()) {
            val passwordField = fields.first()
            val label = account.name
            val password = account.password
            val passwordId = passwordField.autofillId!!
            this.addField(request, builder, label, password, packageName, passwordId, FillFlags.VALUE)
        }
        if (sender != null) {
            // With a sender, picking the dataset launches that intent first instead of filling
            // right away.
            builder.setAuthentication(sender)
        }
        try {
            // Dataset.Builder.build throws when no field was set, for example when neither hint
            // list matched, and that case comes back as null.
            return builder.build()
        } catch (e: Exception) {
            return null
        }
    }

    fun buildCardDataset(
        request: FillRequest?,
        packageName: String,
        card: CreditCard,
        parsedStructure: AutofillFieldCollector,
        sender: IntentSender?
    ): Dataset? {
        // Follows the account pattern but uses built-in hints only. Card number, holder name, CVV,
        // full expiry, expiry year and expiry month each go into their first matching field, all
        // labelled with the card name.
        val builder = Dataset.Builder()
        val autofillHints = AutofillHints
        val matchingFields = this.findMatchingFields(parsedStructure, autofillHints.cardNumberHints)
        if (!matchingFields.isEmpty()) {
            val field = matchingFields.first()
            val name = card.name
            val cardNumber = card.cardNumber
            val id = field.autofillId!!
            this.addField(request, builder, name, cardNumber, packageName, id, FillFlags.VALUE)
        }
        val matchingFields2 = this.findMatchingFields(parsedStructure, autofillHints.nameOnCardHints)
        if (!matchingFields2.isEmpty()) {
            val field = matchingFields2.first()
            val name = card.name
            val holderName = card.cardHolderName
            val id = field.autofillId!!
            this.addField(request, builder, name, holderName, packageName, id, FillFlags.VALUE)
        }
        val cvvFields = this.findMatchingFields(parsedStructure, autofillHints.cvvHints)
        if (cvvFields.isNotEmpty()) {
            val field = cvvFields.first()
            val name = card.name
            val cvv = card.cardCvv
            val id = field.autofillId!!
            this.addField(
                request,
                builder,
                name,
                cvv,
                packageName,
                id,
                FillFlags.VALUE
            )
        }
        // Full expiry, year and month are looked up independently, so a form exposing all three
        // gets each of them filled.
        var fields4 = findMatchingFields(parsedStructure, autofillHints.expirationHints)
        if (fields4.isNotEmpty()) {
            val field = fields4.first()
            val name1 = card.name
            val date = card.cardExpiryDate
            val id = field.autofillId!!
            addField(request, builder, name1, date, packageName, id, FillFlags.VALUE)
        }
        fields4 = findMatchingFields(parsedStructure, autofillHints.expiryYearHints)
        if (fields4.isNotEmpty()) {
            val field = fields4.first()
            val name1 = card.name
            val date = card.cardExpiryYear
            val id = field.autofillId!!
            addField(request, builder, name1, date, packageName, id, FillFlags.VALUE)
        }
        fields4 = findMatchingFields(parsedStructure, autofillHints.expiryMonthHints)
        if (fields4.isNotEmpty()) {
            val field = fields4.first()
            val name1 = card.name
            val date = card.cardExpiryMonth
            val id = field.autofillId!!
            addField(request, builder, name1, date, packageName, id, FillFlags.VALUE)
        }
        if (sender != null) {
            builder.setAuthentication(sender)
        }
        try {
            // Returns null when no card field matched, since a dataset with no values cannot be
            // built.
            return builder.build()
        } catch (e: Exception) {
            return null
        }
    }

    fun createInlinePresentation(request: FillRequest, label: String): InlinePresentation? {
        // Inline suggestions need API 30, so older releases get none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null
        }

        // Only the first spec is used, and a null or empty spec list yields no inline
        // presentation.
        val inlineSpecs = request.extractInlineSpecs()
        val inlineSpec = inlineSpecs?.getOrNull(0)

        return inlineSpec?.let { specs ->
            specs.buildInlinePresentation(
                context = context,
                name = label,
            )
        }
    }

    /**
     * Fills every collected id with an empty string under a placeholder label. With no collected
     * ids, build throws.
     */
    fun buildPlaceholderDataset(request: FillRequest, parsedStructure: AutofillFieldCollector): Dataset {
        val datasetBuilder = Dataset.Builder()
        for (autofillId in parsedStructure.autofillIds) {
            val placeholder = this.context.getString(StringIds.PLACEHOLDER)
            this.addField(
                request,
                datasetBuilder,
                placeholder,
                "",
                this.context.packageName,
                autofillId,
                FillFlags.PLACEHOLDER
            )
        }
        return datasetBuilder.build()
    }

    fun buildAuthDataset(request: FillRequest, parsedStructure: AutofillFieldCollector, auth: IntentSender): Dataset {
        val datasetBuilder = Dataset.Builder()
        // Uses the configured app name, falling back to a string resource when the config returns
        // null.
        val string = this.configManager.appName ?: this.context.getString(StringIds.FALLBACK_APP_NAME)
        // Each field shows the same formatted label with an empty value, and selecting it launches
        // the authentication intent instead of filling.
        for (autofillId in parsedStructure.autofillIds) {
            this.addField(
                request,
                datasetBuilder,
                this.context.getString(StringIds.AUTH_LABEL, string),
                "",
                this.context.packageName,
                autofillId,
                FillFlags.PLACEHOLDER
            )
        }
        datasetBuilder.setAuthentication(auth)
        return datasetBuilder.build()
    }

    /**
     * Concatenates matches in hint order without removing duplicates, so a field listed under two
     * hints, or a repeated hint, appears twice.
     */
    fun findMatchingFields(parsedStructure: AutofillFieldCollector, hints: List<String>): List<ParsedField> {
        val matches: MutableList<ParsedField> = ArrayList()
        for (hint in hints) {
            val nodesByHint = parsedStructure.nodesByHint
            // Hints are lowercased with Locale.ROOT so the lookup does not depend on the device
            // locale. nodesByHint keys must be lowercase for a hint to match.
            val hintFields = nodesByHint.get(hint.lowercase(Locale.ROOT))
            val fieldsOrEmpty = hintFields ?: emptyList()
            matches.addAll(fieldsOrEmpty)
        }
        return matches
    }

    companion object
}
