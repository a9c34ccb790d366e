// Stand-in for androidx.work's CoroutineWorker (AAR, not on the class path): doWork() runs in a
// coroutine on Dispatchers.Main, so a looper that is idled runs it.
package androidx.work

import android.content.Context
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {

    abstract suspend fun doWork(): Result

    open suspend fun getForegroundInfo(): ForegroundInfo = throw IllegalStateException("Not implemented")

    final override fun startWork(): ListenableFuture<Result> {
        val future = SettableFuture.create<Result>()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                future.set(doWork())
            } catch (t: Throwable) {
                future.setException(t)
            }
        }
        return future
    }
}
