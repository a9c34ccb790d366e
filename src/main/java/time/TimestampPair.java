/*
 * Couples a synced wall-clock reading with an elapsed-since-boot reading. The no-argument
 * constructor takes both readings one after the other, so callers can relate the two clocks.
 */
package time;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.Objects;

public class TimestampPair extends Pair<SyncedTimestamp, ElapsedTimestamp> {
    public TimestampPair() {
        this(new SyncedTimestamp(), new ElapsedTimestamp());
    }

    @NonNull
    public ElapsedTimestamp getElapsed() {
        return second;
    }

    @NonNull
    public SyncedTimestamp getSynced() {
        return first;
    }

    /**
     * Null arguments fail here with NullPointerException, which is what lets both getters promise
     * non-null values.
     */
    public TimestampPair(@NonNull final SyncedTimestamp first, @NonNull final ElapsedTimestamp second) {
        super(Objects.requireNonNull(first), Objects.requireNonNull(second));
    }
}
