/*
 * The listener events recorded while the detection runs, per package, and the throttle of the
 * control stage check. flush hands the recorded events to the pending queue (LocalDatabase) and
 * forgets them; check throws NotEnoughTimePassedException until the control stage period has
 * passed since the last check. A regained connection flushes.
 */
package usage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.lantavia.lambada.shared.cs.NotEnoughTimePassedException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.AppContext;
import control.ControlStageConfig;
import listener.ListenerEvent;
import mivorio.LocalDatabase;

public class UsageStore {
    private static final String PREFS_NAME = "LAMBADA_USAGE_STORE";
    private static final String KEY_LAST_CHECK = "last_check";

    private static UsageStore instance;

    private final AppContext context;
    private final SharedPreferences prefs;
    private final Map<String, List<ListenerEvent>> events = new LinkedHashMap<>();

    public UsageStore(@NonNull AppContext context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UsageStore getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new UsageStore(AppContext.getInstance(context));
        }
        return instance;
    }

    public synchronized void record(@NonNull ListenerEvent event) {
        List<ListenerEvent> list = events.get(event.getKey());
        if (list == null) {
            list = new ArrayList<>();
            events.put(event.getKey(), list);
        }
        list.add(event);
    }

    public synchronized void remove(@NonNull String packageName) {
        events.remove(packageName);
    }

    public synchronized void flush() {
        LocalDatabase database = LocalDatabase.getInstance(context);
        for (List<ListenerEvent> list : events.values()) {
            for (ListenerEvent event : list) {
                database.insert(event);
            }
        }
        events.clear();
    }

    public void onReconnected() {
        flush();
    }

    public synchronized void check() throws NotEnoughTimePassedException {
        long period = ControlStageConfig.getInstance(context).getCyvaRoPeriod();
        long now = System.currentTimeMillis();
        long passed = now - prefs.getLong(KEY_LAST_CHECK, 0);
        if (passed < period) {
            throw new NotEnoughTimePassedException(period - passed, period);
        }
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply();
    }
}
