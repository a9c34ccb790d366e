/*
 * Keeps the registered module listeners and broadcasts feature updates, generic events, dispose
 * requests and push-authority changes to each of them in registration order. The copy-on-write
 * list lets a listener register or unregister from inside a broadcast: the loop in progress keeps
 * iterating its snapshot, and the change applies from the next broadcast on.
 */
package com.lantavia.evrovio.sdk.core

import logging.Logger
import java.util.concurrent.CopyOnWriteArrayList

object ModulesManager {
    private const val TAG = "ModulesManager"
    private val modulesListeners = CopyOnWriteArrayList<ModuleListener>()

    fun sendOnFeaturesUpdated(features: Set<String>) {
        Logger.debug(TAG, "Sending features: $features")
        modulesListeners.forEach { listener ->
            listener.onFeaturesUpdated(features)
        }
    }

    fun sendEvent(data: Any) {
        Logger.debug(TAG, "Sending event: $data")
        modulesListeners.forEach { listener ->
            listener.eventReceived(data)
        }
    }

    fun sendDisposeEvent() {
        Logger.debug(TAG, "Sending dispose event")
        modulesListeners.forEach { listener ->
            listener.dispose()
        }
    }

    /**
     * Duplicate registration is ignored, so each listener receives each broadcast once.
     */
    fun registerListener(listener: ModuleListener) {
        if (modulesListeners.contains(listener)) {
            Logger.debug( TAG,"Listener already added")
            return
        }

        modulesListeners.add(listener)
    }

    fun unregisterListener(listener: ModuleListener) {
        modulesListeners.remove(listener)
    }

    /**
     * Each state is refreshed before sorting, and ids are ordered case-insensitively, so "VPN" and
     * "vpn" sort together.
     */
    fun getModulesState(): List<ModuleState> {
        return modulesListeners
            .map { listener ->
                listener.getModuleState().apply { this.refreshState() }
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.id })
    }

    fun sendRegisterPushReceiver(newAppId: String){
        modulesListeners.forEach { listener ->
            listener.onPushAuthoritiesChanged(newAppId)
        }
    }

    interface ModuleListener {
        fun onFeaturesUpdated(features: Set<String>)
        fun eventReceived(data: Any) {}
        fun onPushAuthoritiesChanged(newAppId: String) {}
        /**
         * Listeners that do not override this report a blank anonymous ModuleState.
         */
        fun getModuleState(): ModuleState = object : ModuleState() {}
        fun dispose()
    }

    sealed class ModulesEvent {
        object SwitchContextComplete : ModulesEvent()
    }
}
