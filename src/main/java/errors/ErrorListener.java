/*
 * Receives each exception reported to ErrorReporter2 after it was added there.
 */
package errors;

import androidx.annotation.NonNull;

public interface ErrorListener {
    void onError(@NonNull Exception exception);
}
