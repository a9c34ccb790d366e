/*
 * Holds a snapshot of the screen-on, screen-off and unlock times taken from a usage report,
 * together with the app context obtained when it was built.
 */
package app.screen.time;

import androidx.annotation.NonNull;

import app.AppContext;
import reports.UsageReport;

public class ScreenTimestamps {
    public final long screenOnTime;
    public final long screenOffTime;
    public final long unlockTime;
    public final AppContext timeSource;

    public ScreenTimestamps(UsageReport report) {
        // The three times are copied from the report here, so later changes in the report are not
        // seen.
        this.screenOnTime  = report.getScreenOnTime();
        this.screenOffTime = report.getScreenOffTime();
        this.unlockTime    = report.getUnlockTime();
        this.timeSource = AppContext.requireInstance();
    }

    @NonNull
    public AppContext getTimeSource() {
        return this.timeSource;
    }

    public long getScreenOnTime() {
        return this.screenOnTime;
    }

    public long getScreenOffTime() {
        return this.screenOffTime;
    }

    public long getUnlockTime() {
        return this.unlockTime;
    }
}
