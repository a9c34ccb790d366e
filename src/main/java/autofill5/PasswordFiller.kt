/*
 * Fills a login form. It merges the fixed username and password hints with those supplied by each
 * selector. Every matching field then gets the call argument for the username or the password key.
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
internal class PasswordFiller(
    call: MethodCall,
    parsedStructure: AutofillFieldCollector,
    presentation: RemoteViews,
    inlinePresentation: InlinePresentation?,
    selectors: List<Selector>
) : FillStrategy(call, parsedStructure, presentation, inlinePresentation, selectors) {

    override fun fillLogin() {
        // Fresh lists, so appending selector hints never alters the lists held by
        // AutofillHints.
        val usernameHints = ArrayList<String>().apply {
            addAll(AutofillHints.usernameHints)
        }
        val passwordHints = ArrayList<String>().apply {
            addAll(AutofillHints.passwordHints)
        }

        // Selector hints are appended after the defaults; for example, a selector whose username
        // list is ["email"] makes fields hinted email also receive the username value, and a null
        // list adds nothing.
        for (selector in selectors) {
            usernameHints.addAll(selector.selectorData.username ?: emptyList())
            passwordHints.addAll(selector.selectorData.password ?: emptyList())
        }

        for (field in listOf(
            FieldFillMetadata("website_password_username", usernameHints),
            FieldFillMetadata("website_password_password", passwordHints)
        )) {
            fillField(field.name, field.hints)
        }
    }

    override fun fillCreditCard() {
        throw NotImplementedError("")
    }

    override fun fillIdentity() {
        throw NotImplementedError("")
    }
}
