/*
 * Loads the network-synced clock (SystemClock.currentNetworkTimeClock, API 33+) as a TimeSource;
 * the load fails on older systems. now() is null until the network time is known.
 */
package timesource;

import android.os.Build;
import android.os.SystemClock;

import java.time.DateTimeException;
import java.util.function.Consumer;

import app.AppContext;

public final class TimeSourceProvider {

    public static final class Result {
        private final TimeSource source;
        private final Exception error;

        Result(TimeSource source, Exception error) {
            this.source = source;
            this.error = error;
        }

        public Result onSuccess(Consumer<TimeSource> action) {
            if (source != null) action.accept(source);
            return this;
        }

        public Result onFailure(Consumer<Exception> action) {
            if (error != null) action.accept(error);
            return this;
        }
    }

    public static Result load(AppContext context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return new Result(null, new UnsupportedOperationException("network time clock needs API 33"));
        }
        return new Result(() -> {
            try {
                return SystemClock.currentNetworkTimeClock().millis();
            } catch (DateTimeException e) {
                return null;
            }
        }, null);
    }
}
