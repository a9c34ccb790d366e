/*
 * Keeps the most recently loaded autofill structure together with a feature payload built from it,
 * and moves that payload to and from secure storage. Loading builds the payload and discards any
 * saved capture session, while unloading also discards it and drops only the type. Storage calls
 * run as coroutines on the IO dispatcher, so their effects land after the calling method returns.
 * A restore replaces the payload on the main dispatcher.
 */
package autofill.parsed

import app.autofill2.CapturedInfoParser
import app.autofill4.DomainExtractor
import app.securestorage.SecureStorage
import autofill2.AutofillFieldCollector
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dispatcher.DispatcherManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ParsedStructureManagerImpl(
    private val gson: Gson,
    private val dispatcherManager: DispatcherManager,
    private val secureStorage: SecureStorage
) : ParsedStructureManager {

    private class FeatureDataTypeToken : TypeToken<Map<String, Any>>()

    /**
     * Both are set together by onLoadParsedStructure; featureData stays null until the first load,
     * so the getters return null or empty values before then.
     */
    private var parsedStructure: AutofillFieldCollector? = null
    private var featureData: FeatureData? = null

    override fun getParsedStructure(): AutofillFieldCollector? {
        return parsedStructure
    }

    override fun onLoadParsedStructure(parsedStructureData: ParsedStructureData) {
        parsedStructure = parsedStructureData.parsedStructure
        featureData = buildFeatureData(parsedStructureData)
    }

    override fun onUnloadParsedStructure() {
        // The delete is launched on the IO dispatcher and this method does not wait for it.
        dispatcherManager.scope.launch(dispatcherManager.io) {
            secureStorage.deleteItem("password_capture_session")
        }

        // Only the type is cleared: data and parsedStructure stay, so getFeatureDataMap still
        // returns the payload, now with a null feature entry.
        featureData = featureData?.copy(
            type = null
        )
    }

    override fun getFeatureDataMap(): Map<String, Any?> {
        // Copies data and sets its feature entry to the current type, replacing any feature value
        // already in data. For example, a website payload built with feature capture_data reports
        // feature null until setFeatureType is called. Returns an empty map before any load.
        return featureData?.data?.toMutableMap<String, Any?>()?.also { it["feature"] = featureData?.type } ?: emptyMap()
    }

    override fun getFeatureType(): String? {
        return featureData?.type
    }

    override fun setFeatureType(featureType: String) {
        // Has no effect while featureData is null, because copy is reached through a safe call.
        featureData = featureData?.copy(
            type = featureType
        )
    }

    override fun getSelectors(): List<Selector> {
        // Yields an empty list when there is no payload, no selectors entry, or an entry that is
        // not a List.
        return (featureData?.data?.get("selectors") as? List<Selector>).orEmpty()
    }

    override fun storeFeatureData(captureSessionId: String) {
        // Nothing is written when no structure has been loaded. The JSON is built synchronously
        // from the data map only, so the type is kept only as whatever feature entry data already
        // holds.
        featureData?.also {
            val featureDataJson = Gson().toJson(it.data)

            dispatcherManager.scope.launch(dispatcherManager.io) {
                // The write is launched on the IO dispatcher and is not awaited.
                secureStorage.writeString(
                    "password_capture_session",
                    featureDataJson
                )
            }
        }
    }

    override fun restoreFeatureData(captureSessionId: String) {
        // The read runs on IO and its result is applied on main, so featureData changes only after
        // this method has returned.
        dispatcherManager.scope.launch(dispatcherManager.main) {
            val capturedInfoJson = withContext(dispatcherManager.io) {
                secureStorage.readString(
                    captureSessionId,
                )
            }

            // An empty read leaves the current payload untouched and deletes nothing.
            if (capturedInfoJson.isNotEmpty()) {
                // The JSON is parsed into a string-keyed map that becomes data. Its feature entry
                // becomes the type when it is a string; otherwise the type is null.
                featureData = gson.fromJson<Map<String, Any>>(
                    capturedInfoJson,
                    FeatureDataTypeToken().type,
                ).let { FeatureData(it["feature"] as? String, it) }

                // Stored data is consumed once it has been restored
                withContext(dispatcherManager.io) {
                    secureStorage.deleteItem(
                        captureSessionId,
                    )
                }
            }
        }
    }

    private fun buildFeatureData(parsedStructureData: ParsedStructureData): FeatureData {
        // Every load discards the saved capture session, launched asynchronously before the
        // payload is built.
        dispatcherManager.scope.launch(dispatcherManager.io) {
            secureStorage.deleteItem("password_capture_session")
        }

        // The package name, web host and parsed fields come from the same structure for both
        // variants.
        val applicationId = parsedStructureData.parsedStructure.packageName
        val webDomain = DomainExtractor.getHostFromStructure(parsedStructureData.parsedStructure)
        val parsedFields = CapturedInfoParser().parse(parsedStructureData.parsedStructure)

        return when (parsedStructureData) {
            is ParsedStructureData.WebsiteData -> {
                // Website payloads start with a null type, so getFeatureType stays null until
                // setFeatureType is called.
                FeatureData(
                    type = null,
                    data = mapOf(
                        "type" to "website_password",
                        "feature" to "capture_data",
                        "package_name" to applicationId,
                        "web_domain" to webDomain,
                        "data" to (parsedFields.fields.map {
                            // Each parsed field becomes a map holding its own type and data
                            // entries.
                            mapOf(
                                "type" to it.type,
                                "data" to it.data,
                            )
                        })
                    )
                )
            }
            is ParsedStructureData.AuthData -> {
                val type = parsedStructureData.parsedStructure.let {
                    // Account hints matching the selectors force website_password, and card and
                    // identity hints are checked only without them, card first. For example, a
                    // form with both card and identity hints but no account hints gets
                    // credit_card.
                    if (!it.hasAccountHints(parsedStructureData.selectors)) {
                        when {
                            it.hasCreditCardHints() -> "credit_card"
                            it.hasIdentityHints() -> "identity"
                            else -> "website_password"
                        }
                    } else {
                        "website_password"
                    }
                }

                // Auth payloads carry type auth, so getFeatureDataMap reports feature auth, and
                // they keep the selectors list that getSelectors returns.
                FeatureData(
                    type = "auth",
                    data = mapOf(
                        "type" to type,
                        "package_name" to applicationId,
                        "web_domain" to webDomain,
                        "app_pin_hash" to parsedStructureData.appPinHash,
                        "has_biometrics_auth" to parsedStructureData.hasBiometricsAuth,
                        "master_password_hash" to parsedStructureData.masterPasswordHash,
                        "selectors" to parsedStructureData.selectors
                    )
                )
            }
        }
    }
}
