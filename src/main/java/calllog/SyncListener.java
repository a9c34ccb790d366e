/*
 * Receives each new call log entry that CallLogObserver reports, oldest first.
 */
package calllog;

import androidx.annotation.NonNull;

import calls.CallInfo;

// Callback for newly-observed call log entries.
public interface SyncListener {
  void onNewCall(@NonNull CallInfo callInfo);
}
