/*
 * Starts coroutines through their context's dispatcher and, when starting throws, hands the
 * failure to the completion and then rethrows it. All three starters send their errors through one
 * helper, so a DispatchException always reaches the completion and the caller as its cause.
 */
package coroutine.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.internal.resumeCancellableWith

// Reports a failure to start a coroutine to the completion and rethrows it.
internal fun resumeWithException(completion: Continuation<Any?>, e: Throwable) {
    var unwrapped = e

    // A DispatchException only wraps the real failure, so its cause is what gets delivered and
    // thrown.
    if (e is DispatchException) {
        unwrapped = e.cause
    }

    completion.resumeWith(Result.failure(unwrapped))
    // The completion has already been resumed with the failure, yet the caller still receives the
    // exception.
    throw unwrapped
}

internal fun <T> (suspend () -> T).startCoroutine(
    completion: Continuation<T>
) {
    try {
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(completion as Continuation<Any?>, e)

    }

}

internal fun <R, T> (suspend R.() -> T).startCoroutineWithReceiver(
    receiver: R,
    completion: Continuation<T>
) {
    try {
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(completion as Continuation<Any?>, e)
    }
}

internal fun Continuation<Unit>.startCoroutineUnit(
    fatalCompletion: Continuation<*>
) {
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(fatalCompletion as Continuation<Any?>, e)
    }
}
