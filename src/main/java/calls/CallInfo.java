/*
 * One call from the call log as handed to SyncListener.onNewCall: the other party's number, the
 * call log type (incoming, outgoing, missed...), its duration in seconds and its date (epoch ms).
 */
package calls;

import androidx.annotation.NonNull;

public class CallInfo {
    @NonNull public final PhoneNumber number;
    public final int type;
    public final long duration;
    public final long date;

    public CallInfo(@NonNull PhoneNumber number, int type, long duration, long date) {
        this.number = number;
        this.type = type;
        this.duration = duration;
        this.date = date;
    }
}
