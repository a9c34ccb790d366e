/*
 * Input to a structure load: the collected autofill fields plus, for authentication, the
 * credential hashes, biometrics flag and selectors.
 */
package autofill.parsed

import autofill2.AutofillFieldCollector
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector

sealed class ParsedStructureData(val parsedStructure: AutofillFieldCollector) {
    /**
     * Loading this variant yields the feature type auth.
     */
    class AuthData(
        parsedStructure: AutofillFieldCollector,
        val appPinHash: String,
        val hasBiometricsAuth: Boolean,
        val masterPasswordHash: String,
        val selectors: List<Selector>,
    ) : ParsedStructureData(parsedStructure)

    class WebsiteData(parsedStructure: AutofillFieldCollector) : ParsedStructureData(parsedStructure)
}
