/*
 * Base for monitors that compute a state in applyState and keep it in one shared preferences file,
 * each under its own key. onServiceCreate stores the context and resolver, opens the preferences,
 * runs one guarded update with the current firstRun value and then clears the flag. Later
 * disableCreate calls run guarded updates with false. updateSafely calls applyState only while
 * isActive() holds, and it reports any exception instead of letting it escape.
 */
package app.monitor;

import android.content.ContentResolver;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.AppContext;
import errors.ErrorReporter;
import app.event.EventType;

import java.util.Set;

public abstract class BaseStateMonitor extends AbstractNotificationListener {

    /**
     * Key under which saveValue writes; each subclass passes its own through the constructor.
     */
    public final String prefKey;

    public AppContext context;

    /** true until the first onServiceCreate(..) has run */
    public volatile boolean firstRun = true;

    public SharedPreferences prefs;

    /** not null while the service is active */
    public ContentResolver contentResolver;

// ---------------------------------------------------------------------------------------------

    public BaseStateMonitor(Set<EventType> eventTypes, String prefKey) {
        super(eventTypes);
        this.prefKey = prefKey;
    }

    /**
     * Reached only through updateSafely; firstRun is true only for the update made by the first
     * service creation, so a subclass can restore persisted state before scanning.
     */
    public abstract void applyState(boolean firstRun);

// -----------------------------------------------------------------------------------------------

    /** might not be null even if the service is not active */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public ContentResolver getResolver() {
        return contentResolver;
    }

// -----------------------------------------------------------------------------------------------

    @NonNull
    public AppContext getContext() {
        // Falls back to the global instance when called before onServiceCreate has set the field.
        if (context != null) {
            return context;
        }
        return AppContext.requireInstance();
    }

    public final void initPrefs() {
        // Reads the context field directly, so onServiceCreate must set it first; later calls keep
        // the existing instance.
        if (prefs == null) {
            prefs = context.getPreferences("LAMBADA_SPECIAL_PERMS_SHARED_PREFERENCES");
        }
    }

    /**
     * Writes the given value (String or Set of Strings)
     * to {@link #prefs} using {@link #prefKey}; other types are ignored.
     */
    public void saveValue(Object oValue) {
        if (oValue == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (oValue instanceof String) {
            editor.putString(prefKey, oValue.toString());
        }
        else if (oValue instanceof Set) {
            editor.putStringSet(prefKey, (Set<String>)oValue);
        }
        // For any other non-null type an empty edit is still applied, so the stored value stays as
        // it was.
        editor.apply();
    }

// ---------------------------------------------------------------------------------------------

    public final void updateSafely(boolean firstRun) {
        if (!isActive()) {
            return;
        }
        try {
            applyState(firstRun);
        }
        catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public synchronized void disableCreate() {
        // Skips updates until the first creation, because context and prefs are not set before
        // then.
        if (firstRun) {
            // not created yet
            return;
        }
        updateSafely(false);
    }

    @Override
    public void onServiceCreate(AppContext appContext) {
        this.context = appContext;
        contentResolver = appContext.getContentResolver();

        initPrefs();

        // Runs before firstRun is cleared, so the first update sees true and every later one sees
        // false.
        updateSafely(firstRun);

        firstRun = false;
    }

    @Override
    public void onServiceDestroy(AppContext appContext) {
        // Only the resolver is cleared; context and prefs stay set, which is why getPrefs can
        // still return a value while inactive.
        contentResolver = null;
    }
}
