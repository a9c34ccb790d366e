/*
 * Intent extensions that read autofill data from extras keyed by fixed strings, turn it into a
 * Dataset, and open a browser. buildDataset relies on getNativeSecret, so an intent without the
 * "secret" extra makes it throw instead of returning null. The spec, feature and browser helpers
 * turn failures into null or false.
 */
package app.autofill4

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.service.autofill.Dataset
import autofill2.AutofillFieldCollector
import autofill4.DatasetFactory2
import com.lantavia.loki_mobile_plugin.domain.model.autofill.NativeSecret
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector

/**
 * Builds a [Dataset] using the secret and package name extracted from this [Intent],
 * along with contextual autofill data and node information.
 *
 * @param builder The [DatasetFactory2] responsible for creating datasets.
 * @param parsedStructure Parsed assist structure and extracted autofill field data.
 * @param selectors List of selectors matching the user's action.
 * @return A constructed [Dataset], or null if creation fails.
 */
fun Intent.buildDataset(
    builder: DatasetFactory2,
    parsedStructure: AutofillFieldCollector,
    selectors: List<Selector>
): Dataset? {
    // Update parsed structure nodes with selector filtered list
    parsedStructure.updateNodes(selectors)

    // This call throws IllegalStateException when "secret" is missing. By then the parsed
    // structure's nodes have already been updated.
    val nativeSecret = getNativeSecret()
    // A missing package name becomes an empty string instead of stopping the build.
    val packageName = getStringExtra("package_name") ?: ""
    // No single selector and no public key are passed. The selector list given here is the same
    // one used to update the nodes above.
    return builder.buildDataset(
        request = null,
        packageName = packageName,
        secret = nativeSecret,
        parsedStructure = parsedStructure,
        sender = null,
        selectors = selectors
    )
}

/**
 * Extracts a [NativeSecret] object from this [Intent].
 *
 * @return The extracted [NativeSecret].
 * @throws IllegalStateException if the secret is missing.
 */
fun Intent.getNativeSecret(): NativeSecret {
    // A missing or null extra becomes an exception, so this function never returns null.
    return getParcelableExtra<NativeSecret>("secret") ?: throw
    IllegalStateException("Unable to reconstruct NativeSecret")
}

/**
 * Extracts an inline presentation spec from this [Intent].
 *
 * @return The inline presentation spec, or null if not found or retrieval fails.
 */
fun Intent.getInlinePresentationSpecExtra(): Parcelable? {
    // Any exception while reading the extra is swallowed and reported as null, the same result as
    // a missing extra.
    return try {
        getParcelableExtra<Parcelable>("inline_presentation_specs")
    } catch (e: Exception) {
        null
    }
}

/**
 * Extracts the feature name from the feature data extra of this [Intent].
 *
 * @return The feature name as a [String], or null if missing or unavailable.
 */
fun Intent.getFeatureName(): String? {
    // The extra is read as a Serializable. Only a Map or null is looked at, and its "feature"
    // entry is cast to String?, so a value of another type makes the cast throw.
    val feature = getSerializableExtra("loki.extra.EXTRA_FEATURE_DATA")
    return when (feature) {
        is Map<*, *>? -> feature?.get("feature") as String?
        else -> null
    }
}

/**
 * Launches this intent in a browser.
 *
 * @param context The context used to start the activity.
 * @param packageName Browser package to target.
 * @return `true` if the browser successfully launched, `false` otherwise.
 */
fun Intent.launchBrowser(context: Context, packageName: String): Boolean {
    // Only ActivityNotFoundException is caught, so other failures to start the activity still
    // propagate.
    return try {
        // Assigning flags replaces any flags already set on this intent. NEW_TASK lets the
        // activity start from a context that is not an Activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_APP_BROWSER)
        addCategory(Intent.CATEGORY_PREFERENCE)
        // Resolution is limited to this one package, so if that browser is not installed the start
        // fails and false is returned.
        setPackage(packageName)
        context.startActivity(this)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
