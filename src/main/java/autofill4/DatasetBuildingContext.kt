/*
 * Bundles the inputs for building datasets for one fill request: the requesting app and activity,
 * the request, its parsed fields, the URL matcher and the selectors.
 */
package autofill4

import android.content.Context
import android.service.autofill.FillRequest
import autofill2.AutofillFieldCollector
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector

data class DatasetBuildingContext(
    val context: Context,
    val packageName: String,
    val activityName: String,
    val request: FillRequest,
    val parsedStructure: AutofillFieldCollector,
    val urlMatcher: String,
    val selectors: List<Selector>,
)
