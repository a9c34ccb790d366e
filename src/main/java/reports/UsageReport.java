/*
 * A snapshot of the device's use for ReportSender: screen-on, screen-off and unlock times and the
 * threats found. The screen monitor's "on" is on-and-unlocked, so the unlock time is the screen-on
 * time.
 */
package reports;

import androidx.annotation.NonNull;

import app.AppContext;

public class UsageReport {
    public final long screenOnTime;
    public final long screenOffTime;
    public final long threatsFound;

    public UsageReport(long screenOnTime, long screenOffTime, long threatsFound) {
        this.screenOnTime = screenOnTime;
        this.screenOffTime = screenOffTime;
        this.threatsFound = threatsFound;
    }

    public long getScreenOnTime() { return screenOnTime; }

    public long getScreenOffTime() { return screenOffTime; }

    public long getUnlockTime() { return screenOnTime; }

    public long getThreatsFound() { return threatsFound; }

    public static class Builder {
        private long screenOnTime;
        private long screenOffTime;
        private long threatsFound;

        public Builder(@NonNull AppContext context) {
        }

        public Builder setScreenOnTime(long screenOnTime) {
            this.screenOnTime = screenOnTime;
            return this;
        }

        public Builder setScreenOffTime(long screenOffTime) {
            this.screenOffTime = screenOffTime;
            return this;
        }

        public Builder setThreatsFound(long threatsFound) {
            this.threatsFound = threatsFound;
            return this;
        }

        public UsageReport build() {
            return new UsageReport(screenOnTime, screenOffTime, threatsFound);
        }
    }
}
