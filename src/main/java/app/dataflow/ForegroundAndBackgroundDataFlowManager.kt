/*
 * Routes each incoming event to exactly one handler and forwards app lifecycle signals to the
 * wrapped managers. The push-notification and user-account managers are checked first, then five
 * feature flows, and the main manager takes whatever is left. The routing choice is made
 * synchronously, but the handling itself runs in a coroutine on the shared app scope, so
 * onEventReceived returns before any handler finishes. Every handler gets a reference back to
 * onEventReceived, so any event it passes to that callback goes through the same routing again.
 */
package app.dataflow

import kotlinx.coroutines.Dispatchers
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.AntimalwareDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.AppAnomalyDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.BelbeDexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.ZenlaVexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.VpnDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.util.AppCoroutineScope
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import events.dataflow.MainDataFlowManager
import events.dataflow.PushNotificationsDataFlowManager
import events.dataflow.UserAccountDataFlowManager
import kotlinx.coroutines.launch

/**
 * Only appCoroutineScope stays private; the other constructor parameters implement DataFlowManager
 * properties, so callers reach each wrapped manager through the interface.
 */
class ForegroundAndBackgroundDataFlowManager(
    private val appCoroutineScope: AppCoroutineScope,
    override val mainDataFlowManager: MainDataFlowManager,
    override val pushNotificationDataFlowManager: PushNotificationsDataFlowManager,
    override val userAccountDataFlowManager: UserAccountDataFlowManager,
    override val zenlaVexDataFlowManager: ZenlaVexDataFlowManager,
    override val antimalwareDataFlowManager: AntimalwareDataFlowManager,
    override val vpnDataFlowManager: VpnDataFlowManager,
    override val belbeDexDataFlowManager: BelbeDexDataFlowManager,
    override val appAnomalyDataFlowManager: AppAnomalyDataFlowManager,
) : DataFlowManager {

    // Hands the event to the first dedicated data flow that claims it, otherwise to the main handler.
    override fun onEventReceived(eventModel: EventContainerModel, shouldNotSendEventToApp: Boolean
    ) {
        // Branches are tested top to bottom and the first match wins, so an event accepted by more
        // than one manager reaches only the earliest of them. For example, an event claimed by
        // both the antimalware and VPN flows goes only to antimalware.
        when {
            // Because && short-circuits, acceptsEvent is not called while isReady is false, and
            // the event moves on to the later branches.
            pushNotificationDataFlowManager.isReady() &&
                    pushNotificationDataFlowManager.acceptsEvent(eventModel.event) ->
                {
                    DebugLogger.i(PLUGIN_TAG, "ForegroundAndBackgroundDataFlow - event needsRedirectToPushNotificationHandler")
                    // The launch result is neither kept nor awaited, so this branch has no way to
                    // see when dispatch completes or whether it failed. Only the routing decision
                    // happens on the calling thread.
                    appCoroutineScope.launch(Dispatchers.IO) {
                        // The callback is a bound reference to this instance, so any event the
                        // handler passes to it is checked against every branch again.
                        pushNotificationDataFlowManager.handleEventDataFlow(
                            eventModel,
                            shouldNotSendEventToApp,
                            this@ForegroundAndBackgroundDataFlowManager::onEventReceived
                        )
                    }
                }
            // The user-account flow is checked only after push notifications, so an event both
            // accept goes to the push handler.
            userAccountDataFlowManager.isReady() &&
                    userAccountDataFlowManager.acceptsEvent(eventModel.event) -> {
                DebugLogger.i(PLUGIN_TAG, "ForegroundAndBackgroundDataFlow - event needsRedirectToUserAccountHandler")

                appCoroutineScope.launch(Dispatchers.IO) {
                    userAccountDataFlowManager.handleEventDataFlow(
                        eventModel,
                        shouldNotSendEventToApp,
                        this@ForegroundAndBackgroundDataFlowManager::onEventReceived
                    )
                }
            }
           // The feature flows use isSupportedDataFlow and needsRedirectToDedicatedDataFlow
           // instead of isReady and acceptsEvent. They are tried in this fixed order: antimalware,
           // scam alert, VPN, chat protection, app anomaly.
           antimalwareDataFlowManager.isSupportedDataFlow() &&
                    antimalwareDataFlowManager.needsRedirectToDedicatedDataFlow(
                    eventModel.event
                ) -> {

                DebugLogger.i(PLUGIN_TAG, "ForegroundAndBackgroundDataFlow - event needsRedirectToAntimalwareHandler")

                appCoroutineScope.launch(Dispatchers.IO) {
                    // The feature managers are entered through handleEventDataFlow rather than
                    // dispatchEvent, but they get the same flag and callback.
                    antimalwareDataFlowManager.handleEventDataFlow(eventModel,
                        shouldNotSendEventToApp,this@ForegroundAndBackgroundDataFlowManager::onEventReceived)
                }
            }
           zenlaVexDataFlowManager.isSupportedDataFlow() &&
                            zenlaVexDataFlowManager.needsRedirectToDedicatedDataFlow(
                            eventModel.event
                            ) -> {
                                DebugLogger.i(PLUGIN_TAG, "ForegroundAndBackgroundDataFlow - event needsRedirectToZenlaVexHandler")
                                appCoroutineScope.launch(Dispatchers.IO) {
                                    zenlaVexDataFlowManager.handleEventDataFlow(eventModel,
                                        shouldNotSendEventToApp,this@ForegroundAndBackgroundDataFlowManager::onEventReceived)
                                }
            }
           vpnDataFlowManager.isSupportedDataFlow() &&
                            vpnDataFlowManager.needsRedirectToDedicatedDataFlow(
                            eventModel.event
                            ) -> {
                                DebugLogger.i(PLUGIN_TAG, "ForegroundAndBackgroundDataFlow - event needsRedirectToVpnHandler")
                                appCoroutineScope.launch(Dispatchers.IO) {
                                    vpnDataFlowManager.handleEventDataFlow(eventModel,
                                        shouldNotSendEventToApp,this@ForegroundAndBackgroundDataFlowManager::onEventReceived)
                                }
            }
           belbeDexDataFlowManager.isSupportedDataFlow &&
                            belbeDexDataFlowManager.needsRedirectToDedicatedDataFlow(
                            eventModel.event
                            ) -> {
                                DebugLogger.i(PLUGIN_TAG, "ForegroundAndBackgroundDataFlow - event needsRedirectToBelbeDexHandler")
                                appCoroutineScope.launch(Dispatchers.IO) {
                                    belbeDexDataFlowManager.handleEventDataFlow(eventModel,
                                        shouldNotSendEventToApp,this@ForegroundAndBackgroundDataFlowManager::onEventReceived)
                                }
            }
           appAnomalyDataFlowManager.isSupportedDataFlow() &&
                            appAnomalyDataFlowManager.needsRedirectToDedicatedDataFlow(
                            eventModel.event
                            ) -> {
                                DebugLogger.i(PLUGIN_TAG, "ForegroundAndBackgroundDataFlow - event needsRedirectToAppAnomalyHandler")
                                appCoroutineScope.launch(Dispatchers.IO) {
                                    appAnomalyDataFlowManager.handleEventDataFlow(eventModel,
                                        shouldNotSendEventToApp,this@ForegroundAndBackgroundDataFlowManager::onEventReceived)
                                }
            }
            else -> {
                // Any event that no earlier branch claims ends up here, so every event reaches
                // some handler.
                DebugLogger.i(PLUGIN_TAG, "ForegroundAndBackgroundDataFlow - event needs main Handler")

                appCoroutineScope.launch(Dispatchers.IO) {
                    mainDataFlowManager.handleEventDataFlow(
                        eventModel,
                        shouldNotSendEventToApp,
                        this@ForegroundAndBackgroundDataFlowManager::onEventReceived
                    )
                }
            }
        }
    }

    /**
     * Foreground status comes only from the main manager; none of the dedicated managers is
     * consulted.
     */
    override fun isForegroundEventsDataFlow() : Boolean = mainDataFlowManager.isForeground

    override fun onAppReadyToReceiveUserAccountEvents() {
        // Only the user-account manager gets this signal, and onAppReadyToReceiveEvents does not
        // send it.
        userAccountDataFlowManager.onAppReady()
    }

    override fun onAppReadyToReceiveEvents() {
        // The main manager is signalled first, then the five feature flows in the same order the
        // router checks them. The push and user-account managers are left out because they have
        // their own start methods.
        mainDataFlowManager.onAppReady()
        antimalwareDataFlowManager.onAppReadyToReceiveEvents()
        zenlaVexDataFlowManager.onAppReadyToReceiveEvents()
        vpnDataFlowManager.onAppReadyToReceiveEvents()
        belbeDexDataFlowManager.onAppReadyToReceiveEvents()
        appAnomalyDataFlowManager.onAppReadyToReceiveEvents()
    }

    override fun onAppReadyToReceivePushNotificationsEvents() {
        // This affects only the push-notification manager; no other manager is signalled here.
        pushNotificationDataFlowManager.onAppReady()
    }
}
