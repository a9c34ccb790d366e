/*
 * Which apps were in the foreground, read from the usage statistics (activity resumed events of
 * the last hour; nothing without usage access). Each entry gives the package and the time since
 * boot at which it came to the foreground.
 */
package foreground;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import app.AppContext;

public class ForegroundMonitor {
    private static final long HISTORY_MS = 60 * 60 * 1000L;

    private static ForegroundMonitor instance;

    public static synchronized ForegroundMonitor getInstance() {
        if (instance == null) {
            instance = new ForegroundMonitor();
        }
        return instance;
    }

    public static class ForegroundState {
        public final String packageName;
        public final long realTime;

        public ForegroundState(@NonNull String packageName, long realTime) {
            this.packageName = packageName;
            this.realTime = realTime;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getRealTime() {
            return realTime;
        }
    }

    /** The foreground changes of the last hour, newest first. */
    public List<ForegroundState> getHistory() {
        List<ForegroundState> history = new ArrayList<>();
        Context context = AppContext.requireInstance();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return history;
        }
        long now = System.currentTimeMillis();
        long bootWall = now - SystemClock.elapsedRealtime();
        UsageEvents events;
        try {
            events = usm.queryEvents(now - HISTORY_MS, now);
        } catch (SecurityException e) {
            return history;
        }
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                history.add(0, new ForegroundState(event.getPackageName(), event.getTimeStamp() - bootWall));
            }
        }
        return history;
    }

    public ForegroundState getCurrent() {
        List<ForegroundState> history = getHistory();
        return history.isEmpty() ? null : history.get(0);
    }

    public String getForegroundPackage() {
        ForegroundState current = getCurrent();
        return current == null ? null : current.packageName;
    }

    /** The last time the package came to the foreground, or null. */
    public ForegroundState findByPackage(@NonNull String packageName) {
        for (ForegroundState state : getHistory()) {
            if (packageName.equals(state.packageName)) {
                return state;
            }
        }
        return null;
    }

    /** The last count distinct foreground packages, newest first. */
    public JSONArray getLastForegroundPackages(int count) {
        JSONArray out = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (ForegroundState state : getHistory()) {
            if (!seen.contains(state.packageName)) {
                seen.add(state.packageName);
                out.put(state.packageName);
                if (seen.size() == count) {
                    break;
                }
            }
        }
        return out;
    }
}
