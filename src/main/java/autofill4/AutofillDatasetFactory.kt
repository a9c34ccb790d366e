/*
 * Builds the list of autofill datasets returned for a fill request. When the device state store
 * reports autofill disabled, a single placeholder dataset is returned. Otherwise an authentication
 * dataset comes first, followed by one dataset per stored account and one per stored credit card
 * when the parsed structure shows matching hints. A background check, started while suggestions
 * are built, may clear stored secrets and selectors.
 */
package autofill4

import android.service.autofill.Dataset
import auth.AuthConfig
import app.autofill3.AutofillIntentFactory
import com.lantavia.loki_mobile_plugin.presentation.auth.AuthenticationActivity
import credentials.AutofillStore
import credentials.DeviceStateStore
import credentials.FlagProvider
import credentials.SelectorStore
import dispatcher.DispatcherManager
import kotlinx.coroutines.launch

class AutofillDatasetFactory(
    private val datasetBuilder: DatasetFactory2,
    private val intentSenderBuilder: AutofillIntentFactory,
    private val nativeSecretRepository: AutofillStore,
    private val sessionRepository: DeviceStateStore,
    private val subscriptionRepository: FlagProvider,
    private val selectorsRepository: SelectorStore,
    private val dispatcherManager: DispatcherManager,
    private val configManager: AuthConfig,
) {

    suspend fun buildDatasets(buildingContext: DatasetBuildingContext): DatasetResult {

        // On the disabled path, datasetParams stays null and pageNotAllowed is true when the URL
        // matcher does not contain the configured login host.
        if (!sessionRepository.isEnabled()) {
            val dataset = datasetBuilder.buildPlaceholderDataset(
                buildingContext.request,
                buildingContext.parsedStructure
            )
            return DatasetResult(
                datasets = listOf(dataset),
                parsedStructure = null,
                flags = buildingContext.request.flags,
                isLoggedIn = false,
                addSaveInfo = !buildingContext.urlMatcher.contains(configManager.loginHost)
            )
        }
        val datasets = buildSuggestionsDatasets(buildingContext)

        // The enabled path carries the parsed structure as datasetParams and does not pass
        // pageNotAllowed.
        return DatasetResult(
            datasets = datasets,
            parsedStructure = buildingContext.parsedStructure,
            flags = buildingContext.request.flags,
            isLoggedIn = true
        )

    }

    private suspend fun buildSuggestionsDatasets(buildingContext: DatasetBuildingContext): List<Dataset> {
        val datasetList = arrayListOf<Dataset>()

        // The authentication dataset is added before any account or card dataset, so it always
        // leads the list.
        datasetList += datasetBuilder.buildAuthDataset(
            buildingContext.request,
            buildingContext.parsedStructure,
            intentSenderBuilder.buildAutofillSender(
                buildingContext.activityName,
                buildingContext.parsedStructure,
                buildingContext.urlMatcher,
                buildingContext.request,
                buildingContext.selectors
            )
        )

        // Launched without waiting, so the lookups below go ahead whatever its outcome.
        checkSubscription()

        if (buildingContext.parsedStructure.hasAccountHints(buildingContext.selectors)) {
            // Accounts are looked up by the URL matcher. Each one gets its own auth sender naming
            // AuthenticationActivity and the secret, and a null result from buildDataset is
            // dropped.
            nativeSecretRepository.getAccounts(buildingContext.urlMatcher)
                .forEach { secret ->
                    datasetBuilder.buildDataset(
                        buildingContext.request,
                        buildingContext.packageName,
                        secret,
                        buildingContext.parsedStructure,
                        intentSenderBuilder.buildAuthSender(
                            AuthenticationActivity::class.java.name,
                            secret.name,
                            secret,
                            buildingContext.request,
                            buildingContext.parsedStructure.packageName
                        ),
                        buildingContext.selectors
                    )?.let {
                        datasetList += it
                    }
                }
        }
        if (buildingContext.parsedStructure.hasCreditCardHints()) {
            // Credit cards are fetched with no URL filtering and built with an empty selector
            // list.
            nativeSecretRepository.getCreditCards()
                .forEach { secret ->
                    datasetBuilder.buildDataset(
                        buildingContext.request,
                        buildingContext.packageName,
                        secret,
                        buildingContext.parsedStructure,
                        intentSenderBuilder.buildAuthSender(
                            AuthenticationActivity::class.java.name,
                            secret.name,
                            secret,
                            buildingContext.request,
                            buildingContext.parsedStructure.packageName,
                        ),
                        listOf()
                    )?.let {
                        datasetList += it
                    }
                }
        }
        return datasetList
    }

    private fun checkSubscription() {
        // Runs on the manager's scope and dispatcher, so its lifetime follows that scope rather
        // than this call.
        dispatcherManager.scope.launch(dispatcherManager.dispatcher) {
            try {
                // Both stores are cleared together when isLocked returns false. When it returns
                // true, nothing changes.
                if (!subscriptionRepository.isLocked()) {
                    nativeSecretRepository.clear()
                    selectorsRepository.clear()
                }
            } catch (e: Exception) {
                // If the check fails, the stored secrets and selectors are cleared as well.
                nativeSecretRepository.clear()
                selectorsRepository.clear()
            }
        }
    }
}
