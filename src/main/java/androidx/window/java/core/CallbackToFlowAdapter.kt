/*
 * Bridges flows to callback consumers. connect launches one coroutine per consumer; it collects a
 * flow on a dispatcher built from the given executor and passes each value to the consumer's
 * accept. b cancels that coroutine and forgets the consumer. Both methods share one job map
 * guarded by one lock.
 */
package androidx.window.java.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import androidx.core.util.Consumer
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A lightweight adapter that bridges Kotlin [Flow] streams to Java-style callbacks.
 *
 * Each registered consumer receives the values emitted by a flow, collected
 * on a coroutine that runs on the given [Executor].
 *
 * It ensures that each unique consumer object is bound to a single coroutine job,
 * preventing duplicate registrations and ensuring proper cancellation when disconnected.
 */
class CallbackToFlowAdapter {
    /**
     * Maps each connected consumer, by its equals and hashCode, to the job collecting for it; only
     * connect adds entries and only b removes them.
     */
    private val b = mutableMapOf<Consumer<*>, Job>()
    private val a = ReentrantLock()

    /**
     * Connects a consumer to the given [flow].
     *
     * Each supplied [consumer] will collect all emissions from the provided [flow].
     * Ensures that only one collection coroutine exists per consumer instance.
     *
     * @param T The type of data emitted by the flow.
     * @param executor The [Executor] used to create the coroutine dispatcher.
     * @param consumer The consumer that will receive flow emissions.
     * @param flow The [Flow] whose emissions are forwarded to the consumer.
     */
    fun <T> connect(
        executor: Executor,
        consumer: Consumer<T>,
        flow: Flow<T>
    ) {
        a.withLock {
            val consumerJob = b[consumer]
            // An existing entry keeps its job, so a second connect with the same consumer is
            // ignored even with a different flow or executor.
            if (consumerJob == null) {
                // Each call builds its own scope from the executor's dispatcher, so values reach
                // the consumer on the executor's threads, not the caller's.
                CoroutineScope(executor.asCoroutineDispatcher()).launch {
                    flow.collect {
                        consumer.accept(it)
                    }
                }.let { b[consumer] = it }
            }
        }
    }

    /**
     * Disconnects a previously registered consumer.
     *
     * If the consumer is currently active, its collection coroutine job will be cancelled.
     *
     * @param consumer The consumer instance to disconnect.
     */
    fun b(consumer: Consumer<*>) {
        a.withLock {
            val consumerJob = b[consumer]
            // An unregistered consumer yields a null job, so both the cancel and the remove then
            // do nothing.
            consumerJob?.cancel()
            b.remove(consumer)
        }
    }
}
