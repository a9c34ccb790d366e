/*
 * Handler that ErrorReporter.post() installs; it receives every exception reported afterwards.
 */
package events;

import androidx.annotation.NonNull;

public interface Event {
    void onException(@NonNull Exception exception);
}
