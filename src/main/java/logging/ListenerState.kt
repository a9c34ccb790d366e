/*
 * Process-wide flags of the SDK's start: whether the SDK builder has been built once
 * (EvroVioManager.Builder.build) and whether the event dispatcher's listener is registered.
 */
package logging

object ListenerState {

    @Volatile
    var isInitialized: Boolean = false

    @Volatile
    private var listenerRegistered = false

    fun isListenerRegistered(): Boolean = listenerRegistered

    fun setListenerRegistered(registered: Boolean) {
        listenerRegistered = registered
    }
}
