/*
 * Keeps the coroutines it launches, each on the dispatcher asked for, so they can all be cancelled
 * together.
 */
package utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class JobTracker {
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job)

    fun launch(dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> Unit) =
        scope.launch(dispatcher, block = block)

    fun cancel() {
        job.cancelChildren()
    }
}
