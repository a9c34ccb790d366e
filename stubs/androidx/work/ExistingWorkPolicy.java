// Stand-in for androidx.work's ExistingWorkPolicy (AAR, not on the class path): what enqueueUniqueWork
// does when unfinished work of that name exists.
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE,
    KEEP
}
