/*
 * Runs suspend blocks on the calling thread without dispatching, and completes a plain
 * continuation or a ScopeCoroutine when the block returns without suspending. The two scope
 * variants share one routine that differs only in whether this coroutine's own timeout is
 * rethrown. The small helpers complete the coroutine on a dispatch failure and recognise that
 * timeout.
 */
package coroutine.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal fun ScopeCoroutine<*>.throwDispatchException(e: DispatchException): Nothing {
    // The coroutine is completed with the unwrapped cause before throwing, so its state records
    // the same failure the caller receives.
    this.makeCompleting(CompletedExceptionally(e.cause))
    throw e.cause!!
}

internal fun ScopeCoroutine<*>.isNotOwnTimeout(cause: Throwable): Boolean {
    // True for every cause except a TimeoutCancellationException whose coroutine is this one; a
    // timeout raised by another coroutine counts as not own.
    return (cause !is TimeoutCancellationException || cause.coroutine !== this)
}


fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    val c = probeCoroutineCreated(completion)
    var resultCont: Any? = null


    try {

        val context: CoroutineContext = c.context
        // The completion's thread context elements are installed for the synchronous run and
        // restored in finally, even when the block throws.
        val state: Any? = updateThreadContext(context, null)
        try {
            probeCoroutineResumed(c)
            if (this is SuspendLambda) {
                resultCont = (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, c)
            } else {
                resultCont = startCoroutineUninterceptedOrReturn(receiver, c)
            }
        } finally {
            restoreThreadContext(context, state)
        }

    } catch (e: Throwable) {
        // For DispatchException, unwrap it and deliver to completion
        var unwrapped = e
        if (e is DispatchException) {
            unwrapped = e.cause
        }
        c.resumeWith(Result.failure(unwrapped))
        return
    }



    // COROUTINE_SUSPENDED means the block will resume the completion itself later; any other value
    // is the finished result and is delivered here.
    if (resultCont != COROUTINE_SUSPENDED) {
        c.resumeWith(Result.success(resultCont as T))
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T, R> ScopeCoroutine<T>.callUndispatchedRethrowing(
    receiver: R,
    block: suspend R.() -> T
): Any? = callUndispatchedInternal(true, receiver, block)

@Suppress("UNCHECKED_CAST")
internal fun <T, R> ScopeCoroutine<T>.callUndispatchedSuppressing(
    receiver: R,
    block: suspend R.() -> T
): Any? = callUndispatchedInternal(false, receiver, block)

// Runs the block in place and completes this coroutine with its result unless it suspends.
@Suppress("UNCHECKED_CAST")
internal fun <T, R> ScopeCoroutine<T>.callUndispatchedInternal(
    alwaysRethrow: Boolean,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    var resultCont: Any? = null


    try {
        if (block is SuspendLambda) {
            resultCont = (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
        } else {
            resultCont = block.startCoroutineUninterceptedOrReturn(receiver, this)
        }
    } catch (e: DispatchException) {
        // Dispatch failures bypass the normal completion path and are thrown after the coroutine
        // is completed with their cause.
        throwDispatchException(e)
    } catch (e: Throwable) {
        resultCont = CompletedExceptionally(e)
    }



    if (resultCont === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    var result = makeCompletingOnce(resultCont)
    // Children still running defer completion, so the caller must treat the call as suspended.
    if (result === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    afterCompletionUndispatched()
    // When suppressing, an own timeout that arrived as cancellation, rather than being thrown by
    // the block, falls through and the block's raw return value is returned.
    if (result is CompletedExceptionally) {
        // Process cancellation exceptions that were not explicitly thrown in the scope block
        if (alwaysRethrow || isNotOwnTimeout(result.cause)) throw result.cause
        // However, if the result.cause is the right timeout -- rethrow and report, since this means the timeout was explicitly thrown in the scope.
        if (resultCont is CompletedExceptionally) throw resultCont.cause
    } else {
        // unboxState strips the completed state down to the plain value handed back to the caller.
        resultCont = result.unboxState()
    }

    return resultCont

}
