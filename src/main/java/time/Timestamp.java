/*
 * Immutable millisecond value shared by the timestamp subclasses, with value equality limited to
 * the same concrete class.
 */
package time;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class Timestamp {

    public final long millis;

    public Timestamp(final long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }

    public long getSeconds() {
        // Integer division truncates toward zero, so 1999 gives 1 and -1500 gives -1.
        return millis / 1000;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // The getClass check keeps an ElapsedTimestamp and a SyncedTimestamp with equal millis
        // unequal, since they come from different clocks.
        return this == obj ||
                (obj != null
                        && getClass() == obj.getClass()
                        && getMillis() == ((Timestamp) obj).getMillis()
                );
    }

    @Override
    public int hashCode() {
        return Long.valueOf(millis).hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return Long.toString(millis);
    }

}
