/*
 * Answers two Flutter channel calls that end an Android autofill authentication activity. For
 * "autofill", a background coroutine takes the shared parsed structure, the activity's intent and
 * the selectors stored for the structure's host. It passes them to the dataset factory, then
 * switches to the main dispatcher to either return the Dataset as the authentication result or
 * cancel. "cancelAutofill", a null dataset and any exception all reach one cancel path that sets
 * RESULT_CANCELED, runs the completion callback and closes the activity. The parsed structure must
 * already be set in its manager when "autofill" arrives, or the call does nothing.
 */
package app.cache.handler

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.service.autofill.Dataset
import android.view.autofill.AutofillManager
import app.autofill4.DomainExtractor
import app.autofill4.getInlinePresentationSpecExtra
import analytics.EventTracker
import autofill.parsed.ParsedStructureManager
import autofill2.AutofillFieldCollector
import autofill4.DatasetFactory
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import credentials.SelectorStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import dispatcher.DispatcherManager
import logging.Logger

/**
 * The constructor arguments are kept unchanged in private fields; the factory is stored as
 * datasetBuilder.
 */
class AutofillHandler(
    datasetBuilderFromSingleSelection: DatasetFactory,
    selectorRepository: SelectorStore,
    dispatcherManager: DispatcherManager,
    parsedStructureManager: ParsedStructureManager
) : MethodHandler {

    private val datasetBuilder = datasetBuilderFromSingleSelection
    private val selectorRepository: SelectorStore = selectorRepository
    private val dispatcherManager: DispatcherManager = dispatcherManager
    private val parsedStructureManager: ParsedStructureManager = parsedStructureManager

    /**
     * Only these two names reach the autofill logic; any other method routed here gets
     * notImplemented.
     */
    override fun getMethodNames(): Set<String> = setOf("autofill","cancelAutofill")

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        context: Context,
        onMethodCallComplete: (() -> Unit)?
    ) {
         // The result object is answered only for unknown methods; both known branches report
         // completion through onMethodCallComplete instead.
         when (call.method) {
             "autofill" -> {
                 handleAutofill(activity, call, onMethodCallComplete)
             }

             "cancelAutofill" -> {
                 handleCancelAutofill(activity, onMethodCallComplete)
             }

             else -> {
                 result.notImplemented()
             }
         }
    }

    /**
     * The result is set first, then the callback runs, then the activity is finished and its task
     * removed; when activity is null only the callback runs.
     */
    private fun cancelAndFinish(activity: Activity?, onMethodCallComplete: (() -> Unit)?) {
        activity?.setResult(Activity.RESULT_CANCELED)
        onMethodCallComplete?.invoke()

        activity?.finishAndRemoveTask()
    }

    /**
     * Starts an autofill operation with the provided data.
     */
    private fun handleAutofill(
        activity: Activity?,
        call: MethodCall,
        onMethodCallComplete: (() -> Unit)? = null
    ) {
        // Below API 26 nothing happens at all: no callback runs and the activity stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The activity is held weakly, so the coroutine does not keep it alive; if it is gone
            // when the coroutine runs, the call ends silently.
            val weakActivity = WeakReference(activity)

            dispatcherManager.scope().launch(dispatcherManager.backgroundDispatcher()) {
                val actualActivity = weakActivity.get()

                // Get the parsed structure from manager
                val parsedStructure = parsedStructureManager.getParsedStructure()

                // A missing structure, activity or intent ends the coroutine without cancelling,
                // finishing or invoking the callback.
                if (parsedStructure == null) {
                    Logger.warn(TAG, "Parsed structure was not initialized")
                    return@launch
                }

                // Get the intent
                if (actualActivity == null)
                    return@launch

                val intent = actualActivity.intent

                if (intent == null) {
                    return@launch
                }

                // Exceptions from reading extras, looking up selectors or building the dataset all
                // land in the catch below, which cancels on the main dispatcher.
                try {
                    // The inline presentation spec is read only on API 30 and above; older levels
                    // pass null to the factory.
                    val remoteInlineSpec: Parcelable? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            intent.getInlinePresentationSpecExtra()
                        else
                            null

                    val hostname = DomainExtractor.getHostFromStructure(parsedStructure)
                    // The same selector list feeds both the factory and fillDataset, where it
                    // decides the reported feature type.
                    val selectors = selectorRepository.getSelectors(hostname)

                    val datasetFromSingleSelection =
                        datasetBuilder.buildDataset(
                            call,
                            parsedStructure,
                            remoteInlineSpec,
                            selectors
                        )

                    // Setting the result and finishing the activity happen on the main dispatcher.
                    withContext(dispatcherManager.mainDispatcher()) {
                        if (datasetFromSingleSelection != null) {
                            fillDataset(datasetFromSingleSelection, parsedStructure, actualActivity, selectors, onMethodCallComplete)
                        } else {
                            cancelAndFinish(actualActivity, onMethodCallComplete)
                        }
                    }

                } catch (e: Exception) {
                    // Any failure cancels the autofill flow
                    Logger.error(TAG, "Failed to autofill from vault: $e")

                    withContext(dispatcherManager.mainDispatcher()) {
                        cancelAndFinish(activity, onMethodCallComplete)
                    }
                }
            }
        }
    }

    /**
     * Cancels the autofill process and finishes the activity.
     */
    private fun handleCancelAutofill(
        activity: Activity?,
        onMethodCallComplete: (() -> Unit)? = null
    ) {
        cancelAndFinish(activity, onMethodCallComplete)
    }

    /**
     * Fills the dataset and completes the autofill process.
     */
    private fun fillDataset(
        dataset: Dataset,
        parsedStructure: AutofillFieldCollector,
        activity: Activity?,
        selectors: List<Selector>,
        onMethodCallComplete: (() -> Unit)? = null
    ) {
        // Analytics and the reply intent need API 26 or higher, but the callback and finish still
        // run on any level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val map = mutableMapOf(
                "feature" to parsedStructure.resolveAutofillType(selectors),
                "subfeature" to "page_visit_ready_autofill"
            )

            val appContext = EventTracker.getUserId()
            // The user id is sent as app_context only when it is not null.
            if (appContext != null) map["app_context"] = appContext

            EventTracker.trackEvent(
                "m_feature_used",
                null,
                map,
                true,
            )

            val replyIntent = Intent()
            // Android autofill reads the Dataset stored under EXTRA_AUTHENTICATION_RESULT with
            // RESULT_OK to fill the fields once authentication completes.
            replyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset)
            activity?.setResult(Activity.RESULT_OK, replyIntent)
        }

        onMethodCallComplete?.invoke()
        // Only finish is called here, whereas the cancel path also removes the task.
        activity?.finish()
    }


    companion object {
        private val TAG: String = AutofillHandler::class.java.simpleName
    }
}
