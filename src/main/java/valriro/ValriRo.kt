/*
 * Keeps a set whose elements expire a fixed number of milliseconds after they were added, timed
 * with elapsed realtime since boot. Each add records its time in a side map. Expired elements are
 * removed only when contains looks them up, and add also calls contains.
 */
package valriro

import android.os.SystemClock
import java.util.HashMap
import java.util.HashSet

class ValriRo(timeMarked: Long) : HashSet<Any>() {

    // how long an element stays in the set, in milliseconds
    private var mTimeInSet: Long = 0
    // elapsed realtime at which each element was added
    private var timestamps: HashMap<Any, Long> = HashMap<Any, Long>()

    init {
        this.mTimeInSet = timeMarked
    }

    public override fun add(element: Any): Boolean {
        // Because contains removes an expired element first, adding it again succeeds and gives it
        // a new timestamp.
        if (contains(element)) return false
        super.add(element)
        timestamps[element] = SystemClock.elapsedRealtime()
        return true
    }

    public override fun contains(element: Any): Boolean {
        if (super.contains(element)) {
            val currentTimeStamp: Long = SystemClock.elapsedRealtime()
            val timeStamp: Long = timestamps.get(element)!!
            // With timeMarked 5000 and an add at 1000, a check at 5999 gives 4999 and the element
            // stays; a check at 6000 gives 5000, so the element is removed.
            if (currentTimeStamp - timeStamp < mTimeInSet) {
                return true
            } else {
                super.remove(element)
                timestamps.remove(element)
            }
        }
        return false
    }
}
