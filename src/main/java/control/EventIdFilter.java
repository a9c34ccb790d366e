/*
 * An activation level of the detection: the event types whose id is at most the level are active
 * (ids group kinds by their high byte, 0x01xx global, 0x07xx permissions, ...). Level 0 is the
 * empty filter, which lets nothing through.
 */
package control;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import app.event.EventType;

public final class EventIdFilter {
    private final long value;

    public EventIdFilter(long value) {
        this.value = value;
    }

    @NonNull
    public static EventIdFilter empty() {
        return new EventIdFilter(0);
    }

    public long getValue() {
        return value;
    }

    public boolean isEmpty() {
        return value <= 0;
    }

    public boolean matches(@NonNull EventType type) {
        return type.getIntId() <= value;
    }

    /** The given types this filter lets through. */
    @NonNull
    public Set<EventType> filterEvents(@NonNull Set<EventType> types) {
        Set<EventType> out = new HashSet<>();
        for (EventType type : types) {
            if (matches(type)) {
                out.add(type);
            }
        }
        return out;
    }
}
