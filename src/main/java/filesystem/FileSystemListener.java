/*
 * A part that wants the changes seen on the shared storage: the event codes and file extensions it
 * takes, and the callback for each change.
 */
package filesystem;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface FileSystemListener {
    int EVENT_CREATED = 100;
    int EVENT_DELETED = 200;
    int EVENT_MOVED_IN = 400;
    /** A file written and closed. */
    int EVENT_WRITTEN = 700;
    /** A file opened. */
    int EVENT_OPENED = 800;

    Set<Integer> DEFAULT_EVENT_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(EVENT_CREATED, EVENT_DELETED, EVENT_MOVED_IN)));

    @NonNull
    Set<Integer> getMonitoredEventTypes();

    @NonNull
    Set<String> getMonitoredFileExtensions();

    void onFileSystemEvent(@NonNull FileSystemEvent event);
}
