/*
 * Hands the results of scans the SDK starts by itself (on mount, on install, on download) to the
 * listeners the host app registered, with the kind of scan; the on-mount worker's call names no
 * kind.
 */
package com.lantavia.scanner

import java.util.concurrent.CopyOnWriteArrayList

object BackgroundScans {

    enum class Source { MOUNT, INSTALL, DOWNLOAD }

    fun interface Listener {
        fun onBackgroundScanFinished(source: Source, results: List<ResultInfo>)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @JvmStatic
    @JvmOverloads
    fun notifyListeners(results: List<ResultInfo>, source: Source = Source.MOUNT) {
        listeners.forEach { it.onBackgroundScanFinished(source, results) }
    }
}
