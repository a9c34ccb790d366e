// Stand-in for Google Play services' location.LocationRequest (AAR, not on the class path): how often
// and how precisely locations are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    private final int priority;
    private final long intervalMillis;

    LocationRequest(int priority, long intervalMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder(long intervalMillis) {
            this(Priority.PRIORITY_BALANCED_POWER_ACCURACY, intervalMillis);
        }

        public LocationRequest build() {
            return new LocationRequest(priority, intervalMillis);
        }
    }
}
