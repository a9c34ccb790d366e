/*
 * Holds one call log row, with its id parsed once into numericId for watermark comparisons, and
 * converts the row into a CallInfo for listeners.
 */
package calllog;

import androidx.annotation.NonNull;

import calls.CallInfo;
import calls.PhoneNumber;

public class CallLogEntry {

  @NonNull public final String callId;
  /**
   * Compared against CallLogObserver's watermark; Long.MIN_VALUE marks an id that is not a number.
   */
  public final long numericId;
  public final long date;
  public final String number;
  public final int type;
  public final long duration;

  public CallLogEntry(@NonNull String callId, long date, String number, int type, long duration) {
    this.callId = callId;
    this.numericId = parseId(callId);
    this.date = date;
    this.number = number;
    this.type = type;
    this.duration = duration;
  }

  // Long.MIN_VALUE when the id is not numeric.
  public static long parseId(@NonNull String callId) {
    try {
      return Long.parseLong(callId);
    } catch (NumberFormatException ignored) {
      return Long.MIN_VALUE;
    }
  }

  @NonNull
  public CallInfo toAlert() {
    return new CallInfo(
        new PhoneNumber(number != null ? number : ""),
        type,
        duration,
        date);
  }

  @NonNull
  @Override
  public String toString() {
    return super.toString();
  }
}
