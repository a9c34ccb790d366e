/*
 * The control stage configuration of the detection: which events are active (the activation range
 * between the clean and the not-clean level), which are dropped, which go to the BX scan, what the
 * file and screenshot monitors watch, and the periods of the event sending and control stage jobs.
 * It is kept as one JSON object in the LAMBADA_CONTROL_STAGE preferences; a value the stored
 * object does not hold takes the default below, which activates every event type.
 */
package control;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventType;
import android.content.Context;

public class ControlStageConfig {
    public static final String PREFS_NAME = "LAMBADA_CONTROL_STAGE";
    public static final String KEY_CONFIG = "config";
    /** Above every event id: all types active. */
    public static final long ALL_EVENTS = 0xFFFF;

    private static ControlStageConfig instance;

    public final SharedPreferences prefs;
    private JSONObject config;

    public ControlStageConfig(@NonNull AppContext context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            stored = new JSONObject(prefs.getString(KEY_CONFIG, "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        this.config = stored;
    }

    public static synchronized ControlStageConfig getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ControlStageConfig(context);
        }
        return instance;
    }

    /** Takes the values of a new configuration from the server and keeps the whole object. */
    public synchronized void apply(@NonNull JSONObject json) {
        config = json;
        prefs.edit().putString(KEY_CONFIG, json.toString()).apply();
    }

    private synchronized JSONObject config() {
        return config;
    }

    private Set<String> strings(String key, String... defaults) {
        JSONArray array = config().optJSONArray(key);
        if (array == null) {
            return new HashSet<>(Arrays.asList(defaults));
        }
        Set<String> out = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    private Set<EventType> types(String key) {
        return EventType.stringIdSetToIdSet(strings(key));
    }

    private boolean contains(String key, AppEvent event) {
        return types(key).contains(event.getType());
    }

    public EventIdFilter getMinActivationState() {
        return new EventIdFilter(config().optLong("min_activation", ALL_EVENTS));
    }

    public EventIdFilter getMaxActivationState() {
        return new EventIdFilter(config().optLong("max_activation", ALL_EVENTS));
    }

    public boolean isActivationRangeEmpty() {
        return getMaxActivationState().isEmpty() || getMinActivationState().getValue() > getMaxActivationState().getValue();
    }

    /** Types no monitor reports. */
    public Set<EventType> getBlacklistedEvents() {
        return types("blacklisted_events");
    }

    public boolean isBlacklisted(@NonNull AppEvent event) {
        return contains("blacklisted_events", event);
    }

    public boolean isWhitelisted(@NonNull AppEvent event) {
        return contains("whitelisted_events", event);
    }

    public boolean isAlwaysAllowed(@NonNull AppEvent event) {
        return contains("always_allowed_events", event);
    }

    public boolean isFgSkipEvent(@NonNull EventType type) {
        return types("fg_skip_events").contains(type);
    }

    public boolean isCleanStateEnabled() {
        return config().optBoolean("clean_state", true);
    }

    public boolean isBxScanEnabled() {
        return config().optBoolean("bx_scan", false);
    }

    public Set<EventType> getBxEvents() {
        return types("bx_events");
    }

    public boolean isBxEvent(@NonNull AppEvent event) {
        return contains("bx_events", event);
    }

    public Set<String> getAlertingNotificationChannels() {
        return strings("alerting_notification_channels");
    }

    public Set<String> getKnownRemoteApps() {
        return strings("known_remote_apps");
    }

    public Set<String> getKnownRemoteClassNames() {
        return strings("known_remote_classes");
    }

    /** Null when the configuration names none: the monitor keeps its own. */
    public Set<String> getFsMonitoredExtensions() {
        return config().has("fs_extensions") ? strings("fs_extensions") : null;
    }

    public Set<Integer> getFsMonitoredEventTypes() {
        if (!config().has("fs_event_types")) {
            return null;
        }
        Set<Integer> out = new HashSet<>();
        for (String s : strings("fs_event_types")) {
            try {
                out.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                // not a number: left out
            }
        }
        return out;
    }

    public Set<String> getSsMonitoredExtensions() {
        return config().has("ss_extensions") ? strings("ss_extensions") : null;
    }

    public Set<String> getSsMonitoredPaths() {
        return config().has("ss_paths") ? strings("ss_paths") : null;
    }

    public Long getSsRateLimitMs() {
        return config().has("ss_rate_limit_ms") ? config().optLong("ss_rate_limit_ms") : null;
    }

    public int getIconDistanceThreshold() {
        return config().optInt("icon_distance", 10);
    }

    /** Milliseconds between two sendings of the stored events. */
    public long getEventSendingPeriod() {
        return config().optLong("event_sending_period", 6 * 60 * 60 * 1000L);
    }

    /** Milliseconds between two control stage checks. */
    public long getCyvaRoPeriod() {
        return config().optLong("cs_period", 24 * 60 * 60 * 1000L);
    }
}
