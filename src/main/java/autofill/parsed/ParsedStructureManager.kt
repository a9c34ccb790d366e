/*
 * Contract for holding the loaded autofill structure and its feature data, exposing that data as a
 * map and selectors, and saving or restoring it under a capture session id.
 */
package autofill.parsed

import autofill2.AutofillFieldCollector
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector

interface ParsedStructureManager {
    fun getParsedStructure(): AutofillFieldCollector?
    fun onLoadParsedStructure(parsedStructureData: ParsedStructureData)
    fun onUnloadParsedStructure()

    fun getFeatureDataMap(): Map<String, Any?>
    fun getFeatureType(): String?
    fun setFeatureType(featureType: String)

    fun getSelectors(): List<Selector>

    fun storeFeatureData(captureSessionId: String)
    fun restoreFeatureData(captureSessionId: String)
}
