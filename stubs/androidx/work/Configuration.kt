// Stand-in for androidx.work's Configuration.kt helpers (AAR, not on the class path): the defaults that
// the Configuration copy in src/main/java falls back to.
package androidx.work

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asExecutor
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

fun CoroutineContext.asExecutor(): Executor? = (this[ContinuationInterceptor] as? CoroutineDispatcher)?.asExecutor()

fun createDefaultExecutor(isTaskExecutor: Boolean): Executor =
    Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceIn(2, 4)) { runnable ->
        Thread(runnable, if (isTaskExecutor) "WM.task" else "androidx.work-default").apply { isDaemon = true }
    }

fun createDefaultTracer(): Tracer = object : Tracer {}
