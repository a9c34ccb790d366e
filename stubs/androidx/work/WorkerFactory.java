// Stand-in for androidx.work's WorkerFactory (AAR, not on the class path): builds a worker from its class name.
package androidx.work;

import android.content.Context;

public abstract class WorkerFactory {
    public abstract ListenableWorker createWorker(Context appContext, String workerClassName, WorkerParameters workerParameters);
}
