/*
 * Wraps a listener event as JSON, adding the event under "e" and, under "exc", whether the cache
 * store marks its key as excepted, on top of the base class's output.
 */
package app.report.payload;

import accessibility.base.NodeFilterBase;

import androidx.annotation.NonNull;

import app.AppContext;
import store.CacheStore;
import reporting.ErrorReporter2;
import listener.ListenerEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPayload extends NodeFilterBase {
    public final boolean exceptionMatched;
    public final ListenerEvent event;

    public EventPayload(@NonNull AppContext context, @NonNull ListenerEvent event) {
        this(event, CacheStore.getInstance(context));
    }

    public EventPayload(@NonNull ListenerEvent event, @NonNull CacheStore store) {
        this.event = event;
        // The exception check runs once, against the store's state at this moment; later changes
        // to the store do not alter this payload.
        this.exceptionMatched = store.isExcepted(event.getKey());
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject parent = super.toJson();

        try {
            parent.put("e", this.event);
            parent.put("exc", this.exceptionMatched);
        } catch (JSONException exc) {
            ErrorReporter2.getInstance().report(exc);
        }

        return parent;
    }
}
