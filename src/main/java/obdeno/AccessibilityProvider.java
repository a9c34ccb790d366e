/*
 * Turns accessibility window-state changes into queued package entries and hands them to the
 * dispatcher. start and stop add and remove this object from the accessibility service's listener
 * registry. onServiceConnected and onDestroy set and clear service, and isInitialized reports on
 * that field. Each qualifying event adds the one shared entry to the static queue and starts a
 * thread that asks the dispatcher to drain it.
 */
package obdeno;

import android.view.accessibility.AccessibilityEvent;

import com.bd.android.shared.accessibility.AccessibilityServiceListener;
import com.bd.android.shared.accessibility.BdAccessibilityService;

import java.util.concurrent.ConcurrentLinkedQueue;

import tracking.EventProvider;

public class AccessibilityProvider implements EventProvider, AccessibilityServiceListener {

    /**
     * Static, so every instance shares it; a drain empties it for all of them.
     */
    public static ConcurrentLinkedQueue<PackageEntry> pendingEvents = new ConcurrentLinkedQueue<>();

    public BdAccessibilityService service = null;
    /**
     * One mutable object is reused for every event, so each queued item is a reference to it. A
     * drain that runs after several events forwards the newest package name once for each queued
     * item.
     */
    public PackageEntry entry = new PackageEntry();
    public ProviderDispatcher dispatcher;

    public AccessibilityProvider(ProviderDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public final void dispatchPendingEvents() {
        if (pendingEvents.isEmpty()) {
            return;
        }
        dispatcher.drainQueue();
    }

    @Override
    public boolean isInitialized() {
        return service != null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.getPackageName() != null) {
                entry.setPackage((String) event.getPackageName());
                pendingEvents.add(entry);

                // Draining on a new thread keeps the accessibility callback from waiting on the
                // dispatcher's locks. Each event starts its own thread.
                new Thread(this::dispatchPendingEvents).start();
            }
        }
    }

    @Override
    public void onDestroy() {
        this.service = null;
    }

    @Override
    public void onServiceConnected(BdAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void start() {
        BdAccessibilityService.registerListener(this);

    }

    @Override
    public void stop() {
        BdAccessibilityService.unregisterListener(this);
    }

    @Override
    public String getPackageName() {
        return entry.packageName;
    }

    @Override
    public ConcurrentLinkedQueue<PackageEntry> getPendingQueue() {
        return pendingEvents;
    }
}
