/*
 * Answers the platform's autofill fill and save requests on a background coroutine and replies
 * through each request's callback. Both paths read the newest view structure, collect its fields,
 * fetch selectors for the host found in those fields and apply them to the nodes before deciding
 * anything. A fill builds datasets and returns one of two response shapes. A save parses the
 * captured values, stores them and reports the outcome in a notification. Fill and save share one
 * job slot, so a new request cancels the one still running.
 */
package app.autofill5

import autofill.parsed.ParsedStructureData
import autofill.parsed.ParsedStructureManager
import autofill2.AutofillFieldCollector
import com.lantavia.loki_mobile_plugin.data.datasource.remote.core.UnauthorizedException
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import loki.plugin.StringIds
import dispatcher.DispatcherManager
import credentials.DatastoreWriter
import credentials.DeviceStateStore
import credentials.SelectorStore
import app.autofill2.CapturedInfoParser
import app.autofill2.ItemType
import logging.Logger
import autofill4.AutofillDatasetFactory
import autofill4.DatasetBuildingContext
import autofill4.FillResponseFactory
import app.autofill.notify.NotificationDisplayer
import app.autofill.notify.PendingIntentFactory
import app.autofill3.AutofillIntentFactory
import app.autofill4.DomainExtractor

public class AutofillHandler(
    private val datasetFactory: AutofillDatasetFactory,
    private val sessionRepository: DeviceStateStore,
    private val intentSenderBuilder: AutofillIntentFactory,
    private val selectorsRepository: SelectorStore,
    private val capturedInfoRepository: DatastoreWriter,
    private val dispatcherManager: DispatcherManager,
    private val notificationBuilder: NotificationDisplayer,
    private val notificationIntentBuilder: PendingIntentFactory,
    private val parsedStructureManager: ParsedStructureManager
) {

    /**
     * Single slot for the most recently launched job, shared by fill and save; it is replaced
     * rather than queued.
     */
    private var pendingJob: Job? = null

    public fun handleAutofill(autofillContext: AutofillContext) {
        // The listener reads pendingJob when cancellation fires, so it cancels whichever job holds
        // the slot at that moment, normally the one launched below.
        autofillContext.cancellationSignal.setOnCancelListener { pendingJob?.cancel() }

        // Drops a fill or save still running from an earlier request before this one starts.
        pendingJob?.cancel()

        val packageName = autofillContext.packageName
        val activityName = autofillContext.activityName
        val applicationContext = autofillContext.context.applicationContext

        val job = dispatcherManager.scope.launch(dispatcherManager.dispatcher) {

            val fillContexts = autofillContext.request.fillContexts
            val mostRecentStructure = fillContexts.last().structure
            val componentPkgName = mostRecentStructure.activityComponent.packageName
            // A structure whose activity belongs to the same package as the context's packageName
            // gets a failure reply and no datasets.
            if (packageName == componentPkgName) {
                autofillContext.callback.onFailure(null)
                return@launch
            }

            val fieldCollector = AutofillFieldCollector.create(mostRecentStructure)

            // The selectors fetched for this host are applied to the nodes before the target
            // check, so that check sees the updated nodes.
            val domain = DomainExtractor.getHostFromStructure(fieldCollector)

            val selectors = selectorsRepository.getSelectors(domain)

            fieldCollector.updateNodes(selectors)

            // Without an autofill target for these selectors the request fails before any session
            // data is read.
            if (!fieldCollector.hasAutofillTarget(selectors = selectors)) {
                autofillContext.callback.onFailure(null)
                return@launch
            }

            // Secret, saved version and install state are read only once a target exists, then
            // handed to the parsed-structure manager with the collector and selectors.
            val encryptionSecret = sessionRepository.getSecret()
            val savedDeviceVersion = sessionRepository.getVersion()
            val appInstalled = sessionRepository.isAppInstalled(context = autofillContext.context)

            parsedStructureManager.onLoadParsedStructure(
                ParsedStructureData.AuthData(
                    parsedStructure = fieldCollector,
                    masterPasswordHash = encryptionSecret.orEmpty(),
                    hasBiometricsAuth = appInstalled,
                    appPinHash = savedDeviceVersion,
                    selectors = selectors
                )
            )

            val buildingContext = DatasetBuildingContext(
                context = applicationContext,
                packageName = packageName,
                activityName = activityName,
                request = autofillContext.request,
                parsedStructure = fieldCollector,
                urlMatcher = domain,
                selectors = selectors
            )

            // isLoggedIn picks the response shape below; flags are passed through in both
            // branches.
            val result = datasetFactory.buildDatasets(buildingContext)


            if (!result.isLoggedIn) {
                // The logged-out reply is built from the datasets plus the field collector and
                // passes addSaveInfo through.
                val loggedOutResponse = FillResponseFactory().buildResponse(
                    datasets = result.datasets,
                    parsedStructure = fieldCollector,
                    flags = result.flags,
                    withSaveInfo = result.addSaveInfo
                )
                autofillContext.callback.onSuccess(loggedOutResponse)
            } else {
                // The logged-in reply uses the parsed structure from the result instead of the
                // collector and gets no addSaveInfo argument.
                val unlockedResponse = FillResponseFactory().buildResponse(
                    datasets = result.datasets,
                    parsedStructure = result.parsedStructure,
                    flags = result.flags
                )
                autofillContext.callback.onSuccess(unlockedResponse)
            }
        }
        pendingJob = job
    }

    public fun handleSaveData(saveDataContext: SaveDataContext) {
        // A save cancels any pending fill or earlier save, but unlike a fill it registers no
        // cancellation listener.
        pendingJob?.cancel()

        val job = dispatcherManager.scope.launch(dispatcherManager.dispatcher) {

            val request = saveDataContext.request

            // Get most recent view structure
            val fillContexts = request.fillContexts
            val mostRecentStructure = fillContexts.last().structure
            val fieldCollector = AutofillFieldCollector.create(mostRecentStructure)

            val domain = DomainExtractor.getHostFromStructure(fieldCollector)

            val selectors = selectorsRepository.getSelectors(domain)

            fieldCollector.updateNodes(selectors)

            // With no autofill ids left after applying selectors, the platform gets a failure and
            // no notification is shown.
            if (fieldCollector.autofillIds.isEmpty()) {
                Logger.log("AutofillHandler", "No autofill ids found")
                saveDataContext.callback.onFailure(null)
                return@launch
            }

            parsedStructureManager.onLoadParsedStructure(ParsedStructureData.WebsiteData(fieldCollector))

            // When isEnabled is false, nothing is parsed or stored; the capture intent for this
            // activity is started instead, and the save still reports success.
            if (sessionRepository.isEnabled()) {
                val context = saveDataContext.context
                val activityName = saveDataContext.activityName

                // Account hints are checked first, so a form matching both account and card hints
                // is stored as AccountType; UnknownType items are still stored.
                val authType = if (fieldCollector.hasAccountHints(selectors)) {
                    ItemType.Account
                } else if (fieldCollector.hasCreditCardHints()) {
                    ItemType.CreditCard
                } else {
                    ItemType.Unknown
                }
                // Every outcome below shows a notification with uniqueId 2001. The catch order
                // matters because the general Exception clause would otherwise take the
                // unauthorized and network cases.
                try {
                    val item = CapturedInfoParser().parse(fieldCollector)
                    capturedInfoRepository.storeSecret(item, authType, domain)
                    notificationBuilder.displayNotification(
                        context = context,
                        uniqueId = 2001,
                        title = context.getString(StringIds.credentialSavedTitle),
                        message = context.getString(StringIds.credentialSavedMessage, domain),
                        action = notificationIntentBuilder.createLaunchIntent(context)
                    )
                } catch (e: UnauthorizedException) {
                    // Records the capture session before asking the user to log in; this
                    // notification's action opens the capture intent for the activity, not the
                    // launch intent.
                    parsedStructureManager.storeFeatureData("password_capture_session")
                    notificationBuilder.displayNotification(
                        context = context,
                        uniqueId = 2001,
                        title = context.getString(StringIds.loginRequiredTitle),
                        message = context.getString(StringIds.loginRequiredMessage, domain),
                        action = notificationIntentBuilder.createCaptureIntent(context = context, activityName = activityName)
                    )
                } catch (e: IOException) {
                    // The network-failure notification carries no action, unlike the success and
                    // login-required ones.
                    notificationBuilder.displayNotification(
                        context = context,
                        uniqueId = 2001,
                        title = context.getString(StringIds.saveFailedTitle),
                        message = context.getString(StringIds.saveFailedNetworkMessage, domain)
                    )
                } catch (e: Exception) {
                    notificationBuilder.displayNotification(
                        context = context,
                        uniqueId = 2001,
                        title = context.getString(StringIds.saveFailedTitle),
                        message = context.getString(StringIds.saveFailedMessage, domain)
                    )
                }
            } else {
                Logger.log("AutofillHandler", "User not logged in")
                saveDataContext.context.startActivity(intentSenderBuilder.createCaptureIntent(saveDataContext.activityName))
            }
            // Reached after every branch above, including caught failures, so the platform sees
            // success even when storing failed.
            saveDataContext.callback.onSuccess()
        }
        pendingJob = job
    }

    public companion object
}
