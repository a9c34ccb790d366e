/*
 * Wraps one SharedPreferences file so that reads and edits report exceptions to ErrorReporter2 and
 * return a fallback instead of throwing. Typed reads fall back to the caller's default, getAll and
 * getStringSet copy their results unless the caller opts out, and edit returns a SafeEditor that
 * follows the same rule for each change. Listener registration is forwarded with no protection.
 */
package app;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import reporting.ErrorReporter2;

/**
 * SharedPreferences wrapper that reports exceptions instead of throwing them.
 */
public class SafePreferences implements SharedPreferences {

    /**
     * Every read and the editor come from this underlying file.
     */
    public final SharedPreferences preferences;
    public final ErrorReporter2 errorReporter;
    public final String name;

    public SafePreferences(@NonNull String name, @NonNull SharedPreferences preferences) {
        this.preferences = preferences;
        this.name = name;
        this.errorReporter = ErrorReporter2.getInstance();
    }

    /**
     * Wraps a fresh editor on each call; changes take effect only after apply or commit on the
     * returned SafeEditor.
     */
    @Override
    public SafeEditor edit() {
        return new SafeEditor(preferences.edit());
    }

    /**
     * With doNotCopy true the map from getAll is returned as is and must not be changed; otherwise
     * a HashMap copy is returned. On an exception an empty map comes back, so an empty result
     * alone does not tell a failure from an empty file.
     */
    public Map<String, ?> getAllPreferences(boolean doNotCopy) {
        try {
            Map<String, ?> data = preferences.getAll();
            if (doNotCopy) {
                return data;
            }
            return data == null ? null : new HashMap<>(data);
        } catch (Exception e) {
            reportErrorTo(errorReporter, e);
            return new HashMap<>();
        }
    }

    @Override
    public boolean contains(String key) {
        try {
            return preferences.contains(key);

        } catch (Exception e) {
            reportErrorTo(errorReporter, e);
            return false;
        }
    }

    /**
     * Copies the set unless doNotCopy is true; the uncopied set comes straight from the underlying
     * file and must not be changed. A missing key returns def, copied as well, while an exception
     * returns def uncopied.
     */
    public Set<String> getStringSetSafe(String key, Set<String> def, boolean doNotCopy) {
        try {
            Set<String> data = preferences.getStringSet(key, def);
            if (doNotCopy) {
                return data;
            }
            return data == null ? null : new HashSet<>(data);
        } catch (Exception e) {
            reportErrorTo(errorReporter, e);
            return def;
        }
    }

    @Override
    public Map<String, ?> getAll() {
        return getAllPreferences(false);
    }

    /**
     * The typed getters all return def on any exception, including a ClassCastException when the
     * key holds another type; e.g. getBoolean on a key stored as a string reports the error and
     * yields def.
     */
    @Override
    public boolean getBoolean(String key, boolean def) {
        try {
            return preferences.getBoolean(key, def);

        } catch (Exception e) {
            reportErrorTo(errorReporter, e);
            return def;
        }
    }

    @Override
    public float getFloat(String key, float def) {
        try {
            return preferences.getFloat(key, def);

        } catch (Exception e) {
            reportErrorTo(errorReporter, e);
            return def;
        }
    }

    @Override
    public int getInt(String key, int def) {
        try {
            return preferences.getInt(key, def);

        } catch (Exception e) {
            reportErrorTo(errorReporter, e);
            return def;
        }
    }

    @Override
    public long getLong(String key, long def) {
        try {
            return preferences.getLong(key, def);

        } catch (Exception e) {
            reportErrorTo(errorReporter, e);
            return def;
        }
    }

    @Override
    public String getString(String key, String def) {
        try {
            return preferences.getString(key, def);

        } catch (Exception e) {
            reportErrorTo(errorReporter, e);
            return def;
        }
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> def) {
        return getStringSetSafe(key, def, false);
    }

    /**
     * Not wrapped in try/catch, so an exception here reaches the caller, as does the one in
     * unregister below.
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Static so the static nested SafeEditor can use it with its own reporter.
     */
    public static void reportErrorTo(@NonNull ErrorReporter2 errorReporter, @NonNull Exception e) {
        errorReporter.report(e);
    }

    /**
     * Each put, remove and clear reports a failure and still returns this, so a chained call
     * continues; a change that failed is simply not part of the batch.
     */
    static public class SafeEditor implements Editor {

        public final Editor editor;
        public final ErrorReporter2 errorReporter;

        public SafeEditor(Editor editor) {
            this.editor = editor;
            this.errorReporter = ErrorReporter2.getInstance();
        }

        @Override
        public SafeEditor clear() {
            try {
                editor.clear();

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
            }
            return this;
        }

        /**
         * apply returns nothing, so a failure here shows up only through the reporter.
         */
        @Override
        public void apply() {
            try {
                editor.apply();

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
            }
        }

        @Override
        public SafeEditor putBoolean(String key, boolean value) {
            try {
                editor.putBoolean(key, value);

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
            }
            return this;
        }

        @Override
        public SafeEditor putFloat(String key, float value) {
            try {
                editor.putFloat(key, value);

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
            }
            return this;
        }

        /**
         * An exception yields false, the same value as a failed write, so callers have one failure
         * signal.
         */
        @Override
        public boolean commit() {
            try {
                return editor.commit();

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
                return false;
            }
        }

        @Override
        public SafeEditor putInt(String key, int value) {
            try {
                editor.putInt(key, value);

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
            }
            return this;
        }

        @Override
        public SafeEditor putLong(String key, long value) {
            try {
                editor.putLong(key, value);

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
            }
            return this;
        }

        @Override
        public SafeEditor putString(String key, String value) {
            try {
                editor.putString(key, value);

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
            }
            return this;
        }

        @Override
        public SafeEditor putStringSet(String key, Set<String> values) {
            try {
                editor.putStringSet(key, values);

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
            }
            return this;
        }

        @Override
        public SafeEditor remove(String key) {
            try {
                editor.remove(key);

            } catch (Exception e) {
                reportErrorTo(errorReporter, e);
            }
            return this;
        }
    }
}
