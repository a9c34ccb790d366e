/*
 * Process-wide sink for handled exceptions of the monitors and payloads: report() logs each one
 * and passes it to every listener added with addListener(), in the order they were added.
 */
package reporting;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

import errors.ErrorListener;

public class ErrorReporter2 {

    private static final String TAG = "ErrorReporter2";

    private static ErrorReporter2 instance;

    private final CopyOnWriteArrayList<ErrorListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ErrorReporter2 getInstance() {
        if (instance == null) {
            instance = new ErrorReporter2();
        }
        return instance;
    }

    public void addListener(@NonNull ErrorListener listener) {
        listeners.add(listener);
    }

    public void report(@NonNull Exception exception) {
        Log.e(TAG, "Reported exception", exception);
        for (ErrorListener listener : listeners) {
            listener.onError(exception);
        }
    }
}
