/*
 * Relays push JSON to one in-process callback through a shared flow. emitPushData publishes each
 * value, and the first startCollecting call subscribes on Dispatchers.Default and forwards every
 * value to its callback.
 */
package push

import com.bd.android.shared.BDUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

object PushDataChannel {

    /**
     * There is no replay, so data emitted before collection starts is dropped, and up to 10 values
     * are buffered for a slow collector before emit suspends.
     */
    private val mutableDataFlow = MutableSharedFlow<JSONObject>(extraBufferCapacity = 10)
    val dataFlow : SharedFlow<JSONObject> = mutableDataFlow.asSharedFlow()
    private var collecting = false

    suspend fun emitPushData(data : JSONObject) {
        BDUtils.logDebugDebug("PushDataChannel", "Emitting push data: $data")
        mutableDataFlow.emit(data)
    }

    fun startCollecting(onData : (JSONObject) -> Unit) {
        // Only the first callback is ever subscribed, and later callers are not registered.
        if (collecting) {
            BDUtils.logDebugInfo("PushDataChannel",
                    "Already collecting push data. Will skip this startCollecting call..")
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            dataFlow.collect(DataCollector(onData))
        }
        collecting = true
    }

    class DataCollector(private val onData: (JSONObject) -> Unit) : FlowCollector<JSONObject> {
        override suspend fun emit(value: JSONObject) {
            invokeCallback(value)
        }

        private fun invokeCallback(obj : JSONObject) {
            onData.invoke(obj)
        }
    }
}
