/*
 * Hands each unregister message from the push layer to EventsManager.logMessage with a null
 * callback, which discards it.
 */
package app.events;

import push.OnUnregisterListener;

public final class LogForwarder implements OnUnregisterListener {
    public LogForwarder(EventsManager.LogCallback logCallback){
    }
    @Override
    public final void onUnregister(String message){
        EventsManager.logMessage(null, message);
    }
}
