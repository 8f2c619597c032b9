/*
 * Starts a coroutine by sending its first resume through its interceptor, in cancellable mode. Any
 * throw during creation or dispatch is delivered to a given completion as a failure and then
 * rethrown.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Fails this continuation with e, then rethrows e so the caller of the start function also sees
 * the failure.
 */
private fun Continuation<*>.handleFatalException(e: Throwable) {
    resumeWith(Result.failure(e))
    throw e
}

/**
 * Resumes an already created continuation through its interceptor; a throw fails fatalCompletion,
 * which may be a different continuation from this one, then propagates.
 */
internal fun Continuation<Unit>.startCoroutineCancellable(fatalCompletion: Continuation<*>): Unit =
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        fatalCompletion.handleFatalException(e)
    }

/**
 * If creating or dispatching the coroutine throws, completion is failed with that exception before
 * it propagates.
 */
internal fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R, completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) =
    try {
        // The coroutine is created without interception, then wrapped by intercepted() so its
        // first step runs on the context's dispatcher.
        createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.handleFatalException(e)
    }
