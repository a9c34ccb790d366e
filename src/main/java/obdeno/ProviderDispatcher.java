/*
 * Chooses the event source at construction: the accessibility provider when PlatformCheck allows
 * it, otherwise usage-stats polling. start, stop, getPendingQueue and getPackageName all pass
 * straight to that delegate. The providers call back into drainQueue, which empties the delegate's
 * queue and forwards each package name to the listener.
 */
package obdeno;

import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

import valriro.PlatformCheck;

import tracking.PackageListener;

import tracking.EventProvider;

public class ProviderDispatcher implements PackageListener, EventProvider {

    public final PackageListener listener;
    public final Object lock = new Object();

    public EventProvider delegate;

    public ProviderDispatcher(Context context, PackageListener listener) {
        if (PlatformCheck.useAccessibility()) {
            this.delegate = new AccessibilityProvider(this);
        } else {
            this.delegate = new PollingProvider(this, context);
        }

        this.listener = listener;
    }

    @Override
    public void forward(String packageName) {
        // Locking on the listener keeps each forward exclusive with any other code that locks that
        // listener object.
        synchronized (this.listener) {
            listener.forward(packageName);
        }
    }

    @Override
    public String getPackageName() {
        return delegate.getPackageName();
    }

    /**
     * The method is synchronized on this and also holds lock, so drains from the accessibility
     * threads and the polling thread run one at a time. Entries added while the loop runs are
     * forwarded in the same pass.
     */
    public synchronized void drainQueue() {
        synchronized (lock) {
            ConcurrentLinkedQueue<PackageEntry> pending = delegate.getPendingQueue();
            while (!pending.isEmpty()) {
                PackageEntry entry = pending.poll();
                // poll can return null if another consumer took the last element after the isEmpty
                // check, so null is skipped.
                if (entry != null) {
                    forward(entry.packageName);
                }
            }
        }
    }

    @Override
    public ConcurrentLinkedQueue<PackageEntry> getPendingQueue() {
        return delegate.getPendingQueue();
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }
}
