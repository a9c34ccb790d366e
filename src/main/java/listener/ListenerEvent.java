/*
 * An AppEvent as handed to the BX listener: the event's JSON (collected with the context), keyed
 * by the package it is about. create refuses events that name no package (NoSuchFieldException),
 * since a BX event is always about one package.
 */
package listener;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.AppContext;
import app.event.AppEvent;
import packages.PackageRegistry;

public class ListenerEvent extends JSONObject {
    public final String key;
    public final String type;

    public ListenerEvent(@NonNull String key, @NonNull String type, @NonNull JSONObject json) throws JSONException {
        super(json.toString());
        this.key = key;
        this.type = type;
    }

    public static ListenerEvent create(@NonNull AppContext context, @NonNull PackageRegistry registry,
                                       @NonNull AppEvent event) throws JSONException, NoSuchFieldException {
        String packageName = event.getPackageName();
        if (packageName == null) {
            throw new NoSuchFieldException("package");
        }
        return new ListenerEvent(packageName, event.getType().name(), event.toJson(context));
    }

    /** The package the event is about. */
    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }
}
