/*
 * Watches the system call log and reports calls that appeared since the last check to a
 * SyncListener. Every change notification, including ones this observer causes itself since
 * deliverSelfNotifications returns true, puts a string on a ChangeProcessor work queue, and each
 * processed item runs triggerRefresh. triggerRefresh reads up to 10 rows, newest _ID first, and
 * compares their numeric ids to the lastCallId watermark under lock. Rows above the watermark go
 * to the listener oldest first. The first refresh only records the watermark, so calls already in
 * the log are never reported.
 */
package calllog;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppContext;
import boot.BaseWorkQueue;
import logging.TaggedLogger;
import reporting.ErrorReporter2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CallLogObserver extends ContentObserver {

  public final AppContext context;

  public final SyncListener listener;

  public final ErrorReporter2 errorReporter;

  public final ChangeProcessor processor;

  /**
   * Projection for the query; the column getters look columns up by name, so a column the provider
   * leaves out reads as 0 or null instead of failing.
   */
  public static final String[] callLogColumns = {
    CallLog.Calls._ID,
    CallLog.Calls.DATE,
    CallLog.Calls.NUMBER,
    CallLog.Calls.TYPE,
    CallLog.Calls.DURATION,
  };

  /**
   * Guards lastCallId and initialized so that reading, comparing and advancing the watermark
   * happen as one step when two refreshes overlap.
   */
  public final Object lock = new Object();

  public CallLogObserver(@NonNull AppContext context, @NonNull SyncListener listener) {
    // With a null Handler, onChange runs on whatever thread delivers the notification, and the
    // real work is handed to the queue.
    super(null);
    this.context = context;
    this.listener = listener;
    this.errorReporter = ErrorReporter2.getInstance();
    this.logger = TaggedLogger.getInstance();
    this.tag = logger.getTag(CallLogObserver.class);
    this.processor = new ChangeProcessor();
  }

  @Override
  public boolean deliverSelfNotifications() {
    return true;
  }

  public final TaggedLogger logger;

  public final String tag;

  @Override
  public void onChange(boolean selfChange) {
    onLogChanged(selfChange, null);
  }

  @Override
  public void onChange(boolean selfChange, Uri uri) {
    onLogChanged(selfChange, uri);
  }

  public final void onLogChanged(boolean selfChange, Uri uri) {
    // The queued string is never read by process, so any change, with or without a URI, leads to
    // the same full re-read.
    processor.enqueue(uri == null ? "" : uri.toString());
  }

  // Queues a re-read of the call log.
  public void refreshState() {
    processor.enqueue("");
  }

  public class ChangeProcessor extends BaseWorkQueue<String> {

    public ChangeProcessor() {
      super(null, "CallLogChangeProcessor", false, 20, 60);
    }

    @Override
    public void process(AppContext context, String item) {
      CallLogObserver.this.triggerRefresh();
    }
  }

  @Nullable
  public Map<String, CallLogEntry> queryLatestCalls() {
    try {
      Cursor cursor =
          context
              .getContentResolver()
              .query(
                  CallLog.Calls.CONTENT_URI, callLogColumns, null, null, CallLog.Calls._ID + " DESC");

      if (cursor == null) {
        return null;
      }

      try {
        return readEntries(cursor);
      } finally {
        cursor.close();
      }
    } catch (Exception e) {
      errorReporter.report(e);
      return null;
    }
  }

  @NonNull
  public static Map<String, CallLogEntry> readEntries(@NonNull Cursor cursor) {
    Map<String, CallLogEntry> entries = new LinkedHashMap<>();

    // Reads at most the 10 most recent entries.
    while (entries.size() < 10 && cursor.moveToNext()) {
      CallLogEntry entry = readEntry(cursor);
      if (entry != null) {
        entries.put(entry.callId, entry);
      }
    }

    return entries;
  }

  @Nullable
  public static CallLogEntry readEntry(@NonNull Cursor cursor) {
    String callId = getStringColumn(cursor, CallLog.Calls._ID);
    if (callId == null) {
      // Rows without an id are skipped.
      return null;
    }
    return new CallLogEntry(
        callId,
        getLongColumn(cursor, CallLog.Calls.DATE),
        getStringColumn(cursor, CallLog.Calls.NUMBER),
        (int) getLongColumn(cursor, CallLog.Calls.TYPE),
        getLongColumn(cursor, CallLog.Calls.DURATION));
  }

  // Returns the column value, or 0 / null when the column is absent.
  public static long getLongColumn(@NonNull Cursor cursor, @NonNull String column) {
    int index = cursor.getColumnIndex(column);
    return index >= 0 ? cursor.getLong(index) : 0L;
  }

  @Nullable
  public static String getStringColumn(@NonNull Cursor cursor, @NonNull String column) {
    int index = cursor.getColumnIndex(column);
    return index >= 0 ? cursor.getString(index) : null;
  }

  public final void triggerRefresh() {
    // Runs outside the lock so the content provider query never holds it.
    Map<String, CallLogEntry> latestCalls = queryLatestCalls();
    if (latestCalls == null) {
      return;
    }

    List<CallLogEntry> newCalls;

    synchronized (lock) {
      // Only the 10 rows just read can be reported, and the watermark always moves to the newest
      // id among them.
      Snapshot snapshot = buildSnapshot(initialized, lastCallId, latestCalls.values());
      initialized = true;
      lastCallId = snapshot.latestId;
      newCalls = snapshot.newEntries;
    }

    // Listeners are called after the lock is released.
    for (CallLogEntry entry : newCalls) {
      listener.onNewCall(entry.toAlert());
    }
  }

  public static final class Snapshot {
    public final long latestId;
    @NonNull public final List<CallLogEntry> newEntries;

    public Snapshot(long latestId, @NonNull List<CallLogEntry> newEntries) {
      this.latestId = latestId;
      this.newEntries = newEntries;
    }
  }

  // Watermark on the numeric row id: entries above the last seen id are new.
  @NonNull
  public static Snapshot buildSnapshot(
      boolean initialized, long lastId, @NonNull Collection<CallLogEntry> entries) {
    Long currentMax = maxId(entries);
    boolean resetWatermark = currentMax != null && currentMax < lastId;
    if (!initialized || currentMax == null || resetWatermark) {
      // First run, empty log or a watermark above the current maximum: only set the watermark.
      return new Snapshot(currentMax == null ? lastId : currentMax, Collections.emptyList());
    }

    List<CallLogEntry> newEntries = new ArrayList<>();
    for (CallLogEntry entry : entries) {
      if (entry.numericId > lastId) {
        newEntries.add(entry);
      }
    }
    // Map iteration is descending by _id (newest first); notify oldest first.
    Collections.reverse(newEntries);
    return new Snapshot(currentMax, newEntries);
  }

  @Nullable
  public static Long maxId(@NonNull Collection<CallLogEntry> entries) {
    Long currentMax = null;
    for (CallLogEntry entry : entries) {
      long id = entry.numericId;
      if (id != Long.MIN_VALUE && (currentMax == null || id > currentMax)) {
        currentMax = entry.numericId;
      }
    }
    return currentMax;
  }

  /**
   * Starts at Long.MIN_VALUE, so no entry compares above it before the first real watermark is
   * set.
   */
  public long lastCallId = Long.MIN_VALUE;
  public boolean initialized = false;
}
