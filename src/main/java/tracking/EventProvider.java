/*
 * A source of foreground-app changes: it queues package entries and hands them on when started.
 */
package tracking;

import java.util.concurrent.ConcurrentLinkedQueue;

import obdeno.PackageEntry;

public interface EventProvider {
    /** The package last seen in front. */
    String getPackageName();

    ConcurrentLinkedQueue<PackageEntry> getPendingQueue();

    void start();

    void stop();

    /** Whether the source can deliver events; a polling source always can. */
    default boolean isInitialized() {
        return true;
    }
}
