// Stand-in for androidx.work's DefaultWorkerFactory (AAR, not on the class path): builds the worker by
// reflection through its (Context, WorkerParameters) constructor.
package androidx.work

import android.content.Context

object DefaultWorkerFactory : WorkerFactory() {
    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker =
        Class.forName(workerClassName)
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(appContext, workerParameters) as ListenableWorker
}
