/*
 * Process-wide sink for handled exceptions: report() logs each one and hands it to the handler
 * set with post(), if any. post(null) removes the handler.
 */
package errors;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import events.Event;

public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    private static ErrorReporter instance;

    @Nullable
    private volatile Event handler;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void post(@Nullable Event handler) {
        this.handler = handler;
    }

    public void report(@NonNull Exception exception) {
        Log.e(TAG, "Reported exception", exception);
        Event current = handler;
        if (current != null) {
            current.onException(exception);
        }
    }
}
