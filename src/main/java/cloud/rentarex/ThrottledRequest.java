/*
 * Base class for a cloud request that is sent at most about once per interval. trySend checks
 * connectivity, takes a non-blocking lock and applies the throttle test. It then asks the subclass
 * for a payload through buildRequest and posts it with CloudClient. A decoded response goes to
 * handleResponse. After that, the current boot count and elapsed realtime are stored in memory and
 * in preferences, and this is the state the next throttle test reads.
 */
package cloud.rentarex;

import cloudapi.CloudClient;

import cloudapi.DeduplicationPolicy;

import cloudapi.DeduplicationStore;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.AppContext;

import app.SafePreferences;

import boot.AppSettings;

import com.bd.android.shared.BDUtils;
import com.lantavia.lambada.shared.velroro.InternetConnectionException;
import com.lantavia.lambada.shared.cs.NotEnoughTimePassedException;

import json2.SafeJsonObject;

import logging.TaggedLogger;

import org.json.JSONObject;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ThrottledRequest {
    public final ReentrantLock requestLock = new ReentrantLock();

    public final TaggedLogger logManager;
    public final String tag;
    public final SafePreferences preferences;
    public final AppContext context;

    /**
     * Boot count and elapsed realtime of the last handled response; both start at 0 and are
     * written by saveState.
     */
    public long bootCount;
    public long timeSinceBoot;

    /**
     * Lets a request through once 75% of minInterval has passed since the last response. For
     * example, with the last response at 100000 ms, minInterval 60000 and now 146000, the gap of
     * 46000 is greater than 45000, so the test passes; at 130000 it does not.
     */
    public final boolean isIntervalElapsed(long currentTime, long minInterval) {
        return (currentTime - timeSinceBoot) > (0.75 * minInterval);
    }

    /**
     * elapsedRealtime restarts at each boot, so a changed boot count makes timeSinceBoot
     * meaningless and the interval test is skipped.
     */
    public final boolean hasBootChanged() {
        return bootCount != AppSettings.getInstance().getBootCount();
    }

    public ThrottledRequest(@NonNull AppContext context) {
        this.logManager = TaggedLogger.getInstance();
        this.tag = logManager.tagFor(this);
        this.context = context;

        // getPath runs here, before any subclass constructor body, so it must not depend on
        // subclass fields.
        this.preferences = context.getPreferences(getPath());
    }

    public void trySend() throws NotEnoughTimePassedException {
        if (!BDUtils.isInternetOn(context)) {
            logManager.error(tag, "No internet, won't send request");
            return;
        }

        // If a send is already in progress, a concurrent call returns at once, without throwing
        // and without sending.
        if (!requestLock.tryLock()) {
            return;
        }

        try {
            long currentTime = SystemClock.elapsedRealtime();
            long minInterval = getMinInterval();

            if (hasBootChanged() || isIntervalElapsed(currentTime, minInterval)) {
                send(buildRequest());
            } else {
                // The remaining time is measured up to the full interval: with the last response
                // at 100000, interval 60000 and now 130000, it is 30000 ms.
                throw new NotEnoughTimePassedException(
                        (timeSinceBoot + minInterval) - currentTime,
                        minInterval
                );
            }
        } finally {
            requestLock.unlock();
        }
    }

    /**
     * Builds a new client on each call from getEndpoint and isEnabled. A missing connection or a
     * null (undecodable) response is logged and returns without saving state, so the failed
     * attempt does not delay the next trySend.
     */
    public final void send(@NonNull DeduplicationStore request) {
        CloudClient client = CloudClient.create(
                context, getEndpoint(), isEnabled()
        );

        SafeJsonObject response;
        try {
            logManager.debug(tag, "Sending request");
            response = client.post(getFormat(), request, allowsResend());
        } catch (InternetConnectionException e) {
            logManager.error(tag, "No internet, couldn't send request");
            return;
        }

        if (response == null) {
            logManager.error(tag, "Failed decoding response");
            return;
        }

        logManager.debug(tag, "Received response");
        handleResponse(response);
        // The save time is read after handleResponse returns; if handleResponse throws, no state
        // is stored.
        saveState(AppSettings.getInstance().getBootCount(), SystemClock.elapsedRealtime());
    }

    public final void saveState(long bootCount, long timeSinceBoot) {
        this.bootCount = bootCount;
        this.timeSinceBoot = timeSinceBoot;

        preferences.edit()
                .putLong("CONTROL_STAGE_BOOT_COUNT_KEY", bootCount)
                .putLong("CONTROL_STAGE_LAST_TIME_KEY", timeSinceBoot)
                .apply();
    }

    /**
     * @return preferences name
     */
    public abstract String getPath();
    @NonNull
    public abstract String getEndpoint();
    @NonNull
    public abstract DeduplicationPolicy getFormat();
    /**
     * @return minimum time between requests in milliseconds
     */
    public abstract long getMinInterval();

    public abstract void handleResponse(JSONObject response);
    public abstract boolean isEnabled();
    public boolean allowsResend() {
        return true;
    }
    @NonNull
    public abstract DeduplicationStore buildRequest();
}
