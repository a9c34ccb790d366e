// Stand-in for androidx.work's ExistingPeriodicWorkPolicy (AAR, not on the class path): what to do with
// periodic work already scheduled under the same unique name.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP,
    REPLACE
}
