/*
 * A closed range between two long bounds, shown as "[start, end]".
 */
package ranges;

import androidx.annotation.NonNull;

public class RangeBase {
    public final long start;
    public final long end;

    protected RangeBase(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    @NonNull
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
