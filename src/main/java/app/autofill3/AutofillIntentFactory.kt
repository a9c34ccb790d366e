/*
 * Builds the intents that launch an autofill activity for the authentication, fill and capture
 * flows. Every intent starts from createBaseIntent, an explicit ACTION_SEND to the named activity
 * that may carry an inline presentation spec from the FillRequest. Each flow then adds a
 * serializable map under "loki.extra.EXTRA_FEATURE_DATA" whose "feature" key names the flow. The
 * auth and fill intents are wrapped by getPendingSender into a PendingIntent so the autofill
 * framework can launch them later, while the capture intent is returned for direct use.
 */
package app.autofill3

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.service.autofill.FillRequest

import com.lantavia.loki_mobile_plugin.domain.model.autofill.NativeSecret
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector

import java.io.Serializable

import autofill2.AutofillFieldCollector
import app.autofill4.extractInlineSpecs
import kotlin.random.Random

/**
 * Factory that builds the intents and [IntentSender] instances used by the Autofill framework.
 *
 * Depending on the action (auth, autofill, capture), this class puts the feature data
 * extras into the intent.
 */
class AutofillIntentFactory(private val context: Context) {

    /**
     * Builds an IntentSender for the authentication flow.
     */
    fun buildAuthSender(
        activityName: String,
        name: String,
        secret: NativeSecret,
        request: FillRequest,
        packageName: String
    ): IntentSender {
        val intent = createBaseIntent(request, activityName).apply {
            // The map carries only the feature name; package, name and secret travel as separate
            // extras.
            val featureMsg = mapOf("feature" to "auth") as Serializable
            putExtra("loki.extra.EXTRA_FEATURE_DATA", featureMsg)
            putExtra("package_name", packageName)
            putExtra("name", name)
            putExtra("secret", secret)
        }
        // The flag value depends on the API level, with API 31+ getting a different value from
        // older releases.
        val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_CANCEL_CURRENT
        // A random request code keeps each auth sender a distinct PendingIntent, since
        // PendingIntent matching ignores extras.
        return getPendingSender(Random.nextInt(), intent, flags)
    }

    /**
     * Builds an IntentSender for the regular autofill flow.
     *
     * The feature type ("website_password", "credit_card", "identity") is chosen
     * from the parsed structure and defaults to "website_password".
     */
    fun buildAutofillSender(
        activityName: String,
        parsedStructure: AutofillFieldCollector,
        webDomain: String,
        request: FillRequest,
        selectors: List<Selector>
    ): IntentSender {
        val storyType = when {
            // Account hints are tested first, so a structure that also has card or identity hints
            // is still "website_password".
            parsedStructure.hasAccountHints(selectors) -> "website_password"
            parsedStructure.hasCreditCardHints() -> "credit_card"
            parsedStructure.hasIdentityHints() -> "identity"
            else -> "website_password"
        }

        val intent = createBaseIntent(request, activityName).apply {
            val featureMsg = mapOf(
                "feature" to "autofill",
                "type" to storyType,
                "package_name" to parsedStructure.packageName,
                "web_domain" to webDomain
            ) as Serializable
            putExtra("loki.extra.EXTRA_FEATURE_DATA", featureMsg)
        }
        val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT
        // The fixed request code 1001 makes every autofill sender for the same activity resolve to
        // one PendingIntent, and the flags decide what happens to an existing one.
        return getPendingSender(1001, intent, flags)
    }

    /**
     * Builds an intent that opens the given activity in capture mode.
     */
    fun createCaptureIntent(activityName: String): Intent {
        return createBaseIntent(null, activityName).apply {
            // Assigning flags replaces any flags set earlier rather than adding to them.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val featureMsg = mapOf("feature" to "capture_data") as Serializable
            putExtra("loki.extra.EXTRA_FEATURE_DATA", featureMsg)
        }
    }

    /**
     * Builds a SEND intent for the given activity class; on API 30+ it carries
     * the first inline presentation spec of the request, if any.
     */
    fun createBaseIntent(request: FillRequest?, activityClassName: String): Intent {
        return Intent().apply {
            setClassName(context, activityClassName)
            action = Intent.ACTION_SEND
            type = "text/plain"
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val specs = request?.extractInlineSpecs()
                // firstSpec stays null when there is no request or no specs, and the extra is
                // still put with that null value.
                val firstSpec = if (request != null && !specs.isNullOrEmpty()) {
                    specs.getOrNull(0)
                } else null
                putExtra("inline_presentation_specs", firstSpec)
            }
        }
    }

    /**
     * Wraps the provided intent into a PendingIntent and returns its IntentSender.
     */
    fun getPendingSender(requestCode: Int, intent: Intent, flags: Int): IntentSender {
        // Only the IntentSender is returned, created under this factory's context with the
        // caller's request code and flags.
        return PendingIntent.getActivity(context, requestCode, intent, flags).intentSender
    }
}
