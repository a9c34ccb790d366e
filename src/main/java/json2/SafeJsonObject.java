/*
 * A JSONObject subclass whose put and putOpt pass each key and value to checkValue before
 * delegating to JSONObject. putArray and putObject call JSONObject.put directly and skip that
 * step. The constructors only forward to the matching JSONObject constructors.
 */
package json2;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SafeJsonObject extends JSONObject {
    public static final Set<?> VALUE_TYPES = SetUtils.setOf(Boolean.class, Integer.class, Long.class, Double.class, String.class, JSONObject.class, JSONArray.class);

    public SafeJsonObject() {
    }

    public SafeJsonObject(@NonNull String json) throws JSONException {
        super(json);
    }

    public SafeJsonObject(@NonNull Map map) {
        super(map);
    }

    public SafeJsonObject(@NonNull JSONObject jsonObject, @NonNull String[] names) throws JSONException {
        super(jsonObject, names);
    }

    public SafeJsonObject(@NonNull JSONTokener jsonTokener) throws JSONException {
        super(jsonTokener);
    }

    public final void checkValue(String key, Object value) {
    }

    @NonNull
    public JSONObject putArray(@NonNull String key, JSONArray array) throws JSONException {
        return super.put(key, array);
    }

    @NonNull
    public JSONObject putObject(@NonNull String key, JSONObject value) throws JSONException {
        return super.put(key, value);
    }

    @NonNull
    @Override
    public JSONObject put(@NonNull String key, Object value) throws JSONException {
        // Runs before super.put, so a check placed in checkValue sees the value before it is
        // stored.
        checkValue(key, value);
        return super.put(key, value);
    }

    @NonNull
    @Override
    public JSONObject putOpt(String key, Object value) throws JSONException {
        // checkValue sees the pair even when it is null, although JSONObject.putOpt stores nothing
        // for a null key or value.
        checkValue(key, value);
        return super.putOpt(key, value);
    }

}
