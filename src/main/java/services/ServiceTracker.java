/*
 * Which foreground services are running (tracked from their onCreate to their onDestroy) and
 * which have a start asked for but not yet running (pending).
 */
package services;

import android.app.Service;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

public class ServiceTracker {
    private static ServiceTracker instance;

    private final Set<Class<?>> running = new HashSet<>();
    private final Set<Class<?>> pending = new HashSet<>();

    public static synchronized ServiceTracker getInstance() {
        if (instance == null) {
            instance = new ServiceTracker();
        }
        return instance;
    }

    public synchronized void track(@NonNull Service service) {
        running.add(service.getClass());
        pending.remove(service.getClass());
    }

    public synchronized void untrack(@NonNull Service service) {
        running.remove(service.getClass());
    }

    public synchronized void markPending(@NonNull Class<?> serviceClass) {
        if (!running.contains(serviceClass)) {
            pending.add(serviceClass);
        }
    }

    /** A start was asked for and the service is not running yet. */
    public synchronized boolean isPending(@NonNull Class<?> serviceClass) {
        return pending.contains(serviceClass) && !running.contains(serviceClass);
    }
}
