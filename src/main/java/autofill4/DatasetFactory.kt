/*
 * Turns a parsed autofill structure into a single Android Dataset. buildDataset first updates the
 * structure's nodes with the selectors, then picks one builder by hint type in a fixed precedence:
 * account, identity, credit card. Each builder passes a filler strategy a RemoteViews presentation
 * titled from the call's value and an optional inline presentation. It returns null when the
 * filler has no dataset builder or building throws.
 */
package autofill4

import android.content.Context
import android.os.Build
import android.os.Parcelable
import android.service.autofill.Dataset
import android.service.autofill.InlinePresentation
import android.widget.RemoteViews
import autofill2.AutofillFieldCollector
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import autofill5.CreditCardFiller
import autofill5.FillStrategy
import autofill5.IdentityFiller
import autofill5.PasswordFiller
import io.flutter.plugin.common.MethodCall
import loki.plugin.FillFlags
import loki.plugin.ViewIds
import app.autofill4.buildInlinePresentation

class DatasetFactory(
    private val context: Context
) {
    fun buildPasswordDataset(
        call: MethodCall,
        parsedStructure: AutofillFieldCollector,
        parcelable: Parcelable?,
        matchings: List<Selector>
    ): Dataset? {

        // A null value yields an empty title, while a non-null value that is not a String makes
        // the cast throw.
        val presentationTitle = call.argument<Any>("website_password_title") as String?
            ?: ""

        val auth: FillStrategy = PasswordFiller(
            call,
            parsedStructure,
            RemoteViews(context.packageName, FillFlags.datasetLayout)
                .apply {
                    // The title is set as both visible text and content description, so
                    // accessibility services read the same label.
                    setTextViewText(ViewIds.title, presentationTitle)
                    setContentDescription(ViewIds.title, presentationTitle)
                },
            createInlinePresentation(
                context,
                parcelable,
                presentationTitle
            ),
            matchings
        )

        if (auth.datasetBuilder == null) return null

        // Exceptions from build() are swallowed and reported as null, the same as a missing
        // builder.
        return try {
            auth.datasetBuilder!!.build()
        } catch (e: Exception) {
            null
        }
    }

    private fun buildCreditCardDataset(
        call: MethodCall,
        parsedStructure: AutofillFieldCollector,
        parcelable: Parcelable?
    ): Dataset? {

        val presentationTitle = call.argument<Any>("credit_card_title") as String?
            ?: ""

        // Unlike the password path, credit card and identity fillers receive an empty selector
        // list.
        val auth: FillStrategy = CreditCardFiller(
            call,
            parsedStructure,
            RemoteViews(context.packageName, FillFlags.datasetLayout)
                .apply {
                    setTextViewText(ViewIds.title, presentationTitle)
                    setContentDescription(ViewIds.title, presentationTitle)
                },
            createInlinePresentation(
                context,
                parcelable,
                presentationTitle
            ),
            listOf()
        )

        // The builder is read again after this check, hence the non-null assertion below.
        if (auth.datasetBuilder == null) return null

        return try {
            auth.datasetBuilder!!.build()
        } catch (e: Exception) {
            null
        }

    }

    private fun buildIdentityDataset(
        call: MethodCall,
        parsedStructure: AutofillFieldCollector,
        parcelable: Parcelable?
    ): Dataset? {

        val presentationTitle = call.argument<Any>("identity_title") as String?
            ?: ""

        val auth: FillStrategy = IdentityFiller(
            call,
            parsedStructure,
            RemoteViews(context.packageName, FillFlags.datasetLayout)
                .apply {
                    setTextViewText(ViewIds.title, presentationTitle)
                    setContentDescription(ViewIds.title, presentationTitle)
                },
            createInlinePresentation(
                context,
                parcelable,
                presentationTitle
            ),
            listOf()
        )

        if (auth.datasetBuilder == null) return null

        return try {
            auth.datasetBuilder!!.build()
        } catch (e: Exception) {
            null
        }
    }

    private fun createInlinePresentation(
        context: Context,
        parcelable: Parcelable?,
        @Suppress("SameParameterValue") presentationTitle: String
    ): InlinePresentation? {
        // Inline presentations need API 30 (R). Older devices and a null parcelable both give
        // null, leaving only the RemoteViews presentation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null
        }
        parcelable?.let {
            return parcelable.buildInlinePresentation(
                context,
                presentationTitle
            )
        }
        return null
    }

    fun buildDataset(
        call: MethodCall,
        parsedStructure: AutofillFieldCollector,
        parcelable: Parcelable?,
        selectors: List<Selector>
    ): Dataset? {
        // Runs before the hint checks so they see the structure as updated by these selectors.
        parsedStructure.updateNodes(selectors)

        return when {
            // Precedence matters here: a structure with both account and card hints yields only a
            // password dataset.
            parsedStructure.hasAccountHints(selectors) -> {
                buildPasswordDataset(call, parsedStructure, parcelable, selectors)
            }

            parsedStructure.hasIdentityHints() -> {
                buildIdentityDataset(call, parsedStructure, parcelable)
            }

            parsedStructure.hasCreditCardHints() -> {
                buildCreditCardDataset(call, parsedStructure, parcelable)
            }

            else -> {
                // A structure with no recognised hint type produces no dataset.
                null
            }
        }
    }
}
