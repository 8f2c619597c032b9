/*
 * Starts a suspend block on the calling thread with no dispatch. startCoroutineUndispatched
 * delivers every outcome to the completion, while startUndispatchedOrReturn, for a scope
 * coroutine, hands a finished result back to the caller and reports a pending one as
 * COROUTINE_SUSPENDED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.CoroutineStackFrame
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs the block at once on the calling thread, inside the completion's thread context, with no
 * dispatch.
 */
internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    // The completion is passed through the debug probe, and the wrapper it returns is both the
    // continuation the block resumes and the one resumed here.
    val probeCompletion = probeCoroutineCreated(completion)
    val completed = try {
        val context = completion.context
        // The previous thread-local value is kept so the finally below can put it back.
        val oldValue = updateThreadContext(context, null)
        val result = try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, probeCompletion)
        } finally {
            // Restored in finally so a throwing block cannot leave the coroutine's thread-local
            // context on the caller's thread.
            restoreThreadContext(context, oldValue)
        }
        result
    } catch (e: Throwable) {
        // A throw from the block completes the coroutine exceptionally and is not propagated to
        // the caller.
        probeCompletion.resumeWith(Result.failure(e))
        return
    }
    // On COROUTINE_SUSPENDED the block resumes probeCompletion itself later, so resuming it here
    // would complete it twice.
    if (completed != COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            probeCompletion.resumeWith(Result.success(completed as T))
    }
}

/**
 * Returns the block's result directly, rethrows its failure, or returns COROUTINE_SUSPENDED when
 * the result arrives later.
 */
internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    // The block is invoked directly with this coroutine as its continuation, so it runs at once
    // with no interceptor involved.
    val completed: Any? = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        // A throw is wrapped rather than rethrown so it takes the same completion path as a normal
        // result.
        CompletedExceptionally(e)
    }
    if (completed === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // otherwise
    val state = makeCompletingOnce(completed)
    // Children are still running, so the final value is delivered later through the continuation.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
            val cause = state.cause
            // With stack trace recovery on and a continuation that is a stack frame, the cause is
            // rethrown with a recovered stack trace; otherwise it is thrown as it is.
            throw if (RECOVER_STACK_TRACES && this.uCont is CoroutineStackFrame) recoverStackTrace(cause, this.uCont) else cause
    }
    // unboxState turns the stored completion state back into the block's result.
    return state.unboxState()
}
