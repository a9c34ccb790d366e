// Stand-in for androidx.lifecycle's LifecycleRegistry (lifecycle-runtime AAR, not on the class path):
// the Lifecycle of the activity and fragment stand-ins; each observer is walked event by event to the
// current state.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final Map<LifecycleObserver, Entry> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        Entry entry = new Entry(observer, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        if (observers.putIfAbsent(observer, entry) == null) {
            entry.sync();
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (Entry entry : new ArrayList<>(observers.values())) {
            if (observers.containsKey(entry.key)) {
                entry.sync();
            }
        }
    }

    private final class Entry {
        final LifecycleObserver key;
        final LifecycleEventObserver observer;
        State entryState;

        Entry(LifecycleObserver key, State entryState) {
            this.key = key;
            this.observer = Lifecycling.lifecycleEventObserver(key);
            this.entryState = entryState;
        }

        void sync() {
            while (entryState != state && observers.containsKey(key)) {
                Event event = entryState.compareTo(state) < 0 ? Event.upFrom(entryState) : Event.downFrom(entryState);
                if (event == null) {
                    return;
                }
                entryState = event.getTargetState();
                observer.onStateChanged(owner, event);
            }
        }
    }
}
