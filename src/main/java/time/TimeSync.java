/*
 * Process-wide clock that prefers a loaded TimeSource over the system clock. start loads the
 * source once and its success callback stores it in the volatile source field. currentMillis reads
 * that field on each call and passes source readings through nextMonotonic, so they never repeat
 * or go backwards. Until a source is stored, or whenever it yields null or throws, the system
 * clock is returned directly.
 */
package time;

import androidx.annotation.NonNull;

import app.AppContext;

import reporting.ErrorReporter2;

import java.util.concurrent.atomic.AtomicLong;

import timesource.TimeSource;
import timesource.TimeSourceProvider;

public class TimeSync {
    public static final Object lock = new Object();

    public static TimeSync instance;

    @NonNull
    public static TimeSync getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TimeSync();
            }
            return instance;
        }
    }

    public static final AtomicLong lastIssued = new AtomicLong(Long.MIN_VALUE);

    // Each returned value is strictly greater than the previous one
    public static long nextMonotonic(final long nominated) {
        // With lastIssued at 1000, a nomination of 1000 returns 1001, and a later nomination of
        // 900 returns 1002. The update is atomic, so concurrent callers never receive the same
        // value.
        return lastIssued.accumulateAndGet(nominated, (prev, next) -> Math.max(prev + 1, next));
    }

    public volatile boolean started = false;
    public volatile TimeSource source;

    public void start(@NonNull final AppContext context) {
        synchronized (lock) {
            if (started) {
                return;
            }
            // The flag is set under the lock but loading runs outside it, so only the first caller
            // loads, and a failed load is never retried.
            started = true;
        }

        try {
            TimeSourceProvider.load(context)
                    .onSuccess(res -> source = res)
                    .onFailure(ErrorReporter2.getInstance()::report);
        } catch (final Throwable e) {
            ErrorReporter2.getInstance().report(new RuntimeException(e));
        }
    }

    // Falls back to the system clock when no time source is available
    public static long currentMillis() {
        final TimeSource src = getInstance().source;
        if (src != null) {
            try {
                final Long now = src.now();
                if (now != null) {
                    return nextMonotonic(now);
                }
            } catch (final Exception e) {
                ErrorReporter2.getInstance().report(e);
            }
        }
        // This fallback bypasses lastIssued, so it is not ordered against values already issued.
        return System.currentTimeMillis();
    }
}
