/*
 * Runs a two-argument block with a receiver and passes its outcome on, either by resuming a
 * continuation or by handing it to a scope. Both paths compare the block's return value by
 * identity with the object from t2.b_2.c(), and return early on a match.
 */
package app.coroutine;

import A2.t_2;

import H2.n0_2;
import H2.s_2;

import J2.C_2;
import J2.x_2;

import q2.m_2;
import q2.n_2;

import s2.d_2;

import u2.g_2;

import app.func.p_2;

public abstract class CoroutineInvoker {
    public static final void invokeAndResume(p_2 block, Object receiver, d_2 completion) {
        d_2 continuation = g_2.a(completion);
        Object result;
        try {
            s2.g_2 context = completion.getContext();
            // The value returned here is passed back to C_2.a in finally, so it runs even when the
            // block throws.
            Object threadState = C_2.c(context, null);

            try {
                result = ((p_2) t_2.a(block, 2)).h(receiver, continuation);
            } finally {
                C_2.a(context, threadState);
            }
        } catch (Throwable e) {
            // A thrown error resumes the continuation with a failure result instead of propagating
            // to the caller.
            continuation.e(m_2.a(n_2.a(e)));
            return;
        }

        if (result == t2.b_2.c())
            return;

        continuation.e(m_2.a(result));
    }

    public static final Object invokeInScope(x_2 scope, Object receiver, p_2 block) {
        Object result;
        try {
            result = ((p_2) t_2.a(block, 2)).h(receiver, scope);
        } catch (Throwable e) {
            // The error is wrapped in s_2 so it goes through scope.Z like any other result, and
            // the check below rethrows it.
            result = new s_2(e, false, 2, null);
        }

        if (result == t2.b_2.c())
            return t2.b_2.c();

        Object  state = scope.Z(result);

        if (state == n0_2.b)
            return t2.b_2.c();

        if (state instanceof s_2)
            throw sneakyThrow(((s_2) state).a);

        // Only a state that is neither n0_2.b nor an s_2 reaches this line, and n0_2.h turns it
        // into the return value.
        return n0_2.h(state);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
