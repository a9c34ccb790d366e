/*
 * A RangeBase subclass whose protected constructor always passes 0L and 0L to the parent and whose
 * toString only delegates.
 */
package scan.result;

import androidx.annotation.NonNull;

import ranges.RangeBase;

public class TimeRange extends RangeBase {
    @Override
    @NonNull 
    public String toString() {
        return super.toString();
    }

    protected TimeRange() {
        super(0L, 0L);
    }
}
