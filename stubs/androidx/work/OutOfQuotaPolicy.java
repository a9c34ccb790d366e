// Stand-in for androidx.work's OutOfQuotaPolicy (AAR, not on the class path).
package androidx.work;

public enum OutOfQuotaPolicy {
    RUN_AS_NON_EXPEDITED_WORK_REQUEST
}
