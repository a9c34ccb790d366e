/*
 * Wraps another sink so that success, error and end-of-stream calls are re-posted to the main
 * thread's Handler, which lets callers emit from any thread. Each call is logged at once and
 * delivered later, in posting order. If no main looper is available, the handler is null and the
 * calls are only logged.
 */
package com.lantavia.evrovio.util

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

class MainThreadEventSink(private val eventSink: EventChannel.EventSink) : EventChannel.EventSink {
  /**
   * The handler is created on first use. The ?.let leaves it null if getMainLooper returns null.
   */
  private val handler by lazy { Looper.getMainLooper()?.let { Handler(it) } }

  override fun success(event: Any) {
    DebugLogger.i(PLUGIN_TAG, "MainThreadEventSink - success: $eventSink")
    // post returns at once, so the event object should not be changed after this call.
    handler?.post { eventSink.success(event) }
  }

  override fun error(errorCode: String, errorMessage: String, errorDetails: Any) {
    DebugLogger.i(PLUGIN_TAG, "MainThreadEventSink - error: $eventSink")
    handler?.post { eventSink.error(errorCode, errorMessage, errorDetails) }
  }

  override fun endOfStream() {
    DebugLogger.i(PLUGIN_TAG, "MainThreadEventSink - endOfStream: $eventSink")
    handler?.post { eventSink.endOfStream() }
  }
}
