// Stand-in for androidx.work's impl.model.WorkSpec (AAR, not on the class path): what a work request asks for.
package androidx.work.impl.model;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OutOfQuotaPolicy;

public final class WorkSpec {
    public final String id;
    public final String workerClassName;
    public Data input = Data.EMPTY;
    public long initialDelay;
    /** Repeat interval of periodic work in milliseconds; 0 for work that runs once. */
    public long intervalDuration;
    public Constraints constraints = new Constraints.Builder().build();
    public OutOfQuotaPolicy outOfQuotaPolicy;

    public WorkSpec(String id, String workerClassName) {
        this.id = id;
        this.workerClassName = workerClassName;
    }
}
