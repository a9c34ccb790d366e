/*
 * Finds foreground app changes by polling UsageStatsManager on a HandlerThread of its own. start
 * posts pollTask, which runs the collector, asks the owner to drain the static queue when it holds
 * entries, and posts itself again while handler is non-null. stop removes queued callbacks, nulls
 * handler so a running task does not post again, and quits the thread. pollTask, start and stop
 * all hold lock.
 */
package obdeno;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import time.Clock;
import valriro.AppFilter;

import tracking.EventProvider;
import android.os.Build;

public class PollingProvider implements EventProvider {
    /**
     * Does one poll pass. It receives the provider's entry and puts its results on pendingEvents.
     */
    public interface EntryConsumer {
        void consume(PackageEntry entry);
    }

    public static final String TAG = "al-provider-" + PollingProvider.class.getSimpleName();
    /**
     * Static and separate from AccessibilityProvider's queue; the dispatcher drains whichever
     * queue its delegate returns.
     */
    public static ConcurrentLinkedQueue<PackageEntry> pendingEvents = new ConcurrentLinkedQueue<>();

    public PackageEntry entry;
    public EntryConsumer collector;
    public Handler handler;
    public HandlerThread thread;
    public ProviderDispatcher owner;
    public final Object lock = new Object();

    // Polls recent usage events every 200 ms while the handler is set.
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Holding lock for the whole pass means stop cannot null handler partway through, so
            // the check below reliably ends the loop once stop has run.
            synchronized (lock) {
                collector.consume(entry);

                if (!pendingEvents.isEmpty()) {
                    // This takes the dispatcher's locks while holding this provider's lock, so the
                    // lock order is always provider first, then dispatcher.
                    owner.drainQueue();
                }

                if (handler != null) {
                    handler.postDelayed(this, 200);
                }
            }
        }
    };

    public PollingProvider(ProviderDispatcher owner, Context context) {
        super();
        this.owner = owner;
        this.entry = new PackageEntry();
        this.collector = new UsageStatsCollector(context);
    }

    @Override
    public String getPackageName() {
        return entry.packageName;
    }

    @Override
    public ConcurrentLinkedQueue<PackageEntry> getPendingQueue() {
        return pendingEvents;
    }

    @Override
    public void start() {
        // Stopping first means a repeated start leaves no second thread or looping task behind.
        stop();

        synchronized (lock) {
            thread = new HandlerThread(PollingProvider.class.getSimpleName());
            thread.start();

            handler = new Handler(thread.getLooper());
            handler.post(pollTask);
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (handler != null) {
                handler.removeCallbacks(pollTask);
                handler = null;
            }

            if (thread != null) {
                thread.quit();
                thread = null;
            }
        }
    }

    /**
     * Each pass queries from now - 650 to now + 650 ms. With a 200 ms period, consecutive windows
     * overlap by 1100 ms, so an event can be returned in several passes.
     */
    public static class UsageStatsCollector implements EntryConsumer {
        public Context context;
        public UsageStatsManager usageStats;
        public int windowMillis = 650;
        public long minGapMillis = 150;

        @TargetApi(Build.VERSION_CODES.M)
        public UsageStatsCollector(Context ctx) {
            context = ctx;
            usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void consume(PackageEntry entry) {
            // The window is centred on now, so it also reaches 650 ms past the current time.
            long now = Clock.now();
            UsageEvents events = usageStats.queryEvents(now - windowMillis, now + windowMillis);

            ArrayList<Event> filtered = filterEvents(events);
            ArrayList<PackageEntry> frontCandidates = toEntries(filtered, entry);
            pendingEvents.addAll(frontCandidates);
        }

        // Collects foreground events; when two remain close together, the last unfiltered one is dropped.
        public final ArrayList<Event> filterEvents(UsageEvents events) {
            // Holds the last foreground event added for a package that AppFilter does not match.
            // It starts as, and is reset to, a blank Event that matches nothing in result.
            Event prevEvent = new Event();
            ArrayList<Event> result = new ArrayList<>();
            // Packages that went to the background or stopped during this window. Later foreground
            // events for them are not added.
            Map<String, Boolean> lastStarted = new HashMap<>();
            // Counts foreground events in result whose package AppFilter matches. It goes up when
            // one is added and down when one is removed.
            int activeCount = 0;

            while (events.hasNextEvent()) {
                Event nextEvent = new Event();
                if (!events.getNextEvent(nextEvent)) break;

                if (!result.contains(nextEvent) && nextEvent.getEventType() == Event.MOVE_TO_FOREGROUND) {
                    if (!lastStarted.containsKey(nextEvent.getPackageName())) {
                        result.add(nextEvent);

                        if (AppFilter.getInstance().matches(nextEvent.getPackageName())) {
                            activeCount++;
                        } else {
                            prevEvent = nextEvent;
                        }
                    }
                } else if ((nextEvent.getEventType() == Event.MOVE_TO_BACKGROUND ||
                        nextEvent.getEventType() == Event.ACTIVITY_STOPPED) &&
                        result.remove(nextEvent)) {

                    lastStarted.put(nextEvent.getPackageName(), true);
                    if (AppFilter.getInstance().matches(nextEvent.getPackageName())) {
                        activeCount--;
                    } else {
                        prevEvent = new Event();
                    }
                }
            }

            // Example: two candidates at 1000 and 1100 ms, one of them matched. exceedsMinGap
            // gives 1000 - 1100 = -100, below 150, so prevEvent (the unmatched package's event) is
            // removed and the matched one stays. If prevEvent is still blank, nothing is removed.
            if (result.size() == 2 && activeCount >= 1) {
                long timeStamp1 = result.get(0).getTimeStamp();
                long timeStamp2 = result.get(1).getTimeStamp();
                if (!exceedsMinGap(timeStamp1, timeStamp2)) {
                    result.remove(prevEvent);
                }
            }

            return result;
        }

        /**
         * Builds a fresh PackageEntry for each event from its package and class names. The
         * assignments inside the call fill the copy, whose key stays empty, while
         * setPackageAndClass updates the shared entry. After the loop, the shared entry holds the
         * last event's names, which getPackageName returns.
         */
        public final ArrayList<PackageEntry> toEntries(ArrayList<Event> frontCandidates, PackageEntry entry) {
            ArrayList<PackageEntry> result = new ArrayList<>();
            for (Event next : frontCandidates) {
                EventRecord event = new EventRecord(next);

                PackageEntry entryCopy = new PackageEntry();
                entry.setPackageAndClass(entryCopy.packageName = event.packageName, entryCopy.className = event.className);
                result.add(entryCopy);
            }

            return result;
        }

        /**
         * The difference is signed (first minus second). When the first timestamp is earlier, the
         * result is negative and never reaches minGapMillis.
         */
        public final boolean exceedsMinGap(long timeStamp1, long timeStamp2) {
            return (timeStamp1 - timeStamp2) >= minGapMillis;
        }

        /**
         * Copies the event's package name, class name and timestamp at construction.
         */
        public static class EventRecord {
            public String packageName;
            public String className;
            public long timeStamp;

            public EventRecord(Event next) {
                this.packageName = next.getPackageName();
                this.className = next.getClassName();
                this.timeStamp = next.getTimeStamp();
            }
        }
    }
}
