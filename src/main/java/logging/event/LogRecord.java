/*
 * A mutable LogEvent that gathers everything about one log call: source context, tag, message,
 * category, format arguments, throwable, level, timestamp and any attached entries. The fields are
 * public and the setters only assign, so callers may use either; nothing here validates or copies
 * the values.
 */
package logging.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logdata.LogEntry;

import logsource.SourceInfo;

import java.util.ArrayList;
import java.util.List;

public class LogRecord implements LogEvent {

    @Nullable
    public SourceInfo context;

    @Nullable
    public String tag, message, category;

    @Nullable
    public Object[] args;

    @Nullable
    public Throwable throwable;

    @NonNull
    public LogLevel level;

    @Nullable
    public List<LogEntry> entries;

    public long timestamp;

    /**
     * Null entries are skipped, so entries stays null until the first real one arrives; the list
     * is then created with room for two, and duplicates are kept in insertion order.
     */
    public void addEntry(@Nullable LogEntry entry) {
        if (entry == null) return;
        if (entries == null) {
            entries = new ArrayList<>(2);
        }
        entries.add(entry);
    }

    @NonNull
    public LogLevel getLevel() {
        return level;
    }

    @Nullable
    public SourceInfo getContext() {
        return context;
    }

    public void setArgs(@Nullable Object[] args) {
        this.args = args;
    }

    public void setLevel(@NonNull LogLevel level) {
        this.level = level;
    }

    public void setContext(@Nullable SourceInfo context) {
        this.context = context;
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    public void setCategory(@Nullable String category) {
        this.category = category;
    }

    public void setThrowable(@Nullable Throwable throwable) {
        this.throwable = throwable;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
