/*
 * Routes the SDK's events to the data flow that delivers them to the app (or stores them while the
 * app is away) and passes on the app's readiness signals. Each wrapped data-flow manager is also
 * reachable, so the evrovio channel can hand it its event sink.
 */
package app.dataflow

import com.lantavia.evrovio.bridge.sdkmodules.dataflow.AntimalwareDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.AppAnomalyDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.BelbeDexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.VpnDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.dataflow.ZenlaVexDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import events.dataflow.MainDataFlowManager
import events.dataflow.PushNotificationsDataFlowManager
import events.dataflow.UserAccountDataFlowManager

interface DataFlowManager {
    val mainDataFlowManager: MainDataFlowManager
    val pushNotificationDataFlowManager: PushNotificationsDataFlowManager
    val userAccountDataFlowManager: UserAccountDataFlowManager
    val zenlaVexDataFlowManager: ZenlaVexDataFlowManager
    val antimalwareDataFlowManager: AntimalwareDataFlowManager
    val vpnDataFlowManager: VpnDataFlowManager
    val belbeDexDataFlowManager: BelbeDexDataFlowManager
    val appAnomalyDataFlowManager: AppAnomalyDataFlowManager

    fun onEventReceived(event: EventContainerModel, muteNotification: Boolean)

    fun isForegroundEventsDataFlow(): Boolean

    fun onAppReadyToReceiveEvents()

    fun onAppReadyToReceiveUserAccountEvents()

    fun onAppReadyToReceivePushNotificationsEvents()
}
