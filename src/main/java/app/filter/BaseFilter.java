/*
 * One source of accessibility events of the detection: the event type it produces (its owner),
 * whether it is active, and what it does with the window events and foreground changes the
 * accessibility service reports while it is.
 */
package app.filter;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.event.AppEvent;
import app.event.EventType;

public abstract class BaseFilter {
    /** Receives the events a filter produces. */
    public interface Sink {
        void dispatch(@NonNull AppEvent event);
    }

    private final EventType owner;
    private volatile boolean active = false;

    protected BaseFilter(@NonNull EventType owner) {
        this.owner = owner;
    }

    @NonNull
    public EventType getOwner() {
        return owner;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void onWindowEvent(@NonNull Sink sink, @NonNull AccessibilityService service, @NonNull String packageName,
                              @NonNull String className, @NonNull AccessibilityEvent event,
                              AccessibilityNodeInfo source, boolean windowChanged) {
    }

    public void onPackageChanged(@NonNull Sink sink, @NonNull String packageName) {
    }
}
