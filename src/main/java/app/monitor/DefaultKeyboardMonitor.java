/*
 * Tracks the default input method from the secure setting "default_input_method" and reports
 * changes as LMB_PERM_DEFAULT_KEYBOARD with the previous value. The new value is persisted under
 * LAMBADA_DEFAULT_INPUT_KEY. register checks once with isServiceStart true, then installs a
 * ContentObserver whose onChange rechecks with false. applyState is empty, so all reporting goes
 * through checkDefaultInput. Unlike the browser and launcher monitors, events here are dispatched
 * without an isActive check.
 */
package app.monitor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import reporting.ErrorReporter2;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultKeyboardMonitor extends BaseStateMonitor {
    public static DefaultKeyboardMonitor instance;
    public SettingObserver observer;
    public String lastKeyboard = "";

    public DefaultKeyboardMonitor() {
        super(new HashSet<EventType>(
                Arrays.asList(EventType.LMB_PERM_DEFAULT_KEYBOARD)),
                "LAMBADA_DEFAULT_INPUT_KEY");
    }

    @NonNull
    public static synchronized DefaultKeyboardMonitor getInstance() {
        if (instance == null) {
            instance = new DefaultKeyboardMonitor();
        }
        return instance;
    }

    @Override
    public synchronized void disableCreate() {
        // Only clears createAllowed; no configuration is touched.
        createAllowed = false;
    }

    @Override
    public void applyState(boolean isServiceStart) {
    }

    private void checkDefaultInput(Uri uri, boolean isServiceStart) {
        // Without a context nothing is queried or reported.
        if (getContext() == null) {
            return;
        }
        final ContentResolver contentResolver = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            // Rows are read only for the default_input_method URI; notifications for any other URI
            // are ignored.
            if (cursor != null && cursor.moveToFirst()
                    && uri.equals(Settings.Secure.getUriFor("default_input_method"))) {
                readDefaultInput(cursor, isServiceStart);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final void readDefaultInput(Cursor cursor, boolean isServiceStart) {
        if (isServiceStart) {
            // On service start the persisted value is reloaded, so a keyboard change made while
            // not running is reported at start.
            lastKeyboard = getPrefs().getString("LAMBADA_DEFAULT_INPUT_KEY", "");
        }
        cursor.moveToFirst();
        do {
            // Takes the third column and keeps the text before the first '/', so an input-method
            // id like "com.example.ime/.Service" becomes "com.example.ime".
            String defaultKeyboard = cursor.getString(2).split("/")[0];
            // Every row whose value differs from the latest one dispatches its own event and is
            // persisted.
            if (!lastKeyboard.equals(defaultKeyboard)) {
                dispatch((new AppEvent(EventType.LMB_PERM_DEFAULT_KEYBOARD, defaultKeyboard, isServiceStart))
                        .put(EventField.STRING_OLD_VALUE, lastKeyboard));
                lastKeyboard = defaultKeyboard;
                saveValue(defaultKeyboard);
            }
        } while (cursor.moveToNext());
    }

    public class SettingObserver extends ContentObserver {
        public String settingKey;

        public SettingObserver(Handler handler) {
            super(handler);
        }

        public SettingObserver(Handler handler, String settingKey) {
            this(handler);
            this.settingKey = settingKey;
        }

        public void observe(ContentResolver contentResolver) {
            // Observes only the exact setting URI, without descendants.
            contentResolver.registerContentObserver(Settings.Secure.getUriFor(this.settingKey), false, this);
        }

        public void stopObserving(ContentResolver contentResolver) {
            contentResolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            checkDefaultInput(uri, false);
        }
    }

    @Override
    public void onServiceDestroy(AppContext context) {
        try {
            ContentResolver contentResolver = getResolver();
            if (observer != null && contentResolver != null) {
                observer.stopObserving(contentResolver);
            }
        } catch (Exception e) {
            ErrorReporter2.getInstance().report(e);
        }
        observer = null;
        // The observer is stopped before the base class unregisters.
        super.onServiceDestroy(context);
    }

    @Override public void onServiceCreate(AppContext context) {
        // Base registration runs first, because the initial check and the observer setup both use
        // getContext and getContentResolver2.
        super.onServiceCreate(context);
        checkDefaultInput(Settings.Secure.getUriFor("default_input_method"), true);
        // With a null handler, ContentObserver delivers onChange on an arbitrary thread rather
        // than a looper.
        this.observer = new SettingObserver(null,"default_input_method");
        this.observer.observe(getResolver());
    }
}
