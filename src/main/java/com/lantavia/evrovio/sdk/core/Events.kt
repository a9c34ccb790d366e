/*
 * Base of every event the SDK and its modules send to the listeners of EventDispatcher. The
 * event name is the event's class name.
 */
package com.lantavia.evrovio.sdk.core

abstract class Events {
    val eventName: String
        get() = javaClass.simpleName
}
