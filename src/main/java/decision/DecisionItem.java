/*
 * One alert on its way through the URL checks: the alert and its URLs, whether it is a retry after
 * a lost connection and when it was parked, and what its cloud reports carry (the device id unless
 * turned off, and any extra report fields).
 */
package decision;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import org.json.JSONObject;

import java.util.Set;

public abstract class DecisionItem {
    @NonNull
    public final LambadaZenlaVex alert;
    public volatile boolean retry = false;
    public volatile long retryTime = 0;
    public boolean includeGuid = true;

    public DecisionItem(@NonNull LambadaZenlaVex alert) {
        this.alert = alert;
    }

    @NonNull
    public LambadaZenlaVex getAlert() {
        return alert;
    }

    @NonNull
    public Set<LambadaUrl> getUrls() {
        return alert.getUrls();
    }

    public void markRetry() {
        retry = true;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetryTime(long retryTime) {
        this.retryTime = retryTime;
    }

    public boolean shouldIncludeGuid() {
        return includeGuid;
    }

    /** Fields an item adds to its URL reports; none by default. */
    @Nullable
    public JSONObject getReportExtras() {
        return null;
    }
}
