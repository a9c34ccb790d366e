/*
 * The detection code's logger: one shared instance that names tags after classes (getTag,
 * getClassTag and tagFor all give the simple class name, e.g. "AppEvent") and writes each line to
 * logcat at the level of the call; log writes at INFO.
 */
package logging;

import android.util.Log;

import androidx.annotation.NonNull;

public class TaggedLogger {
    public static TaggedLogger instance;

    @NonNull
    public static synchronized TaggedLogger getInstance() {
        if (instance == null) {
            instance = new TaggedLogger();
        }
        return instance;
    }

    @NonNull
    public String getTag(@NonNull Class<?> cls) {
        return cls.getSimpleName();
    }

    @NonNull
    public String getClassTag(@NonNull Class<?> cls) {
        return getTag(cls);
    }

    @NonNull
    public String tagFor(@NonNull Object owner) {
        return getTag(owner.getClass());
    }

    public void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public void errorWithCause(String tag, String message, Throwable cause) {
        Log.e(tag, String.valueOf(message), cause);
    }
}
