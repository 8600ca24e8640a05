/*
 * Starts a coroutine by resuming a continuation derived from its input with a success result
 * wrapping s_2.a. If starting throws, the completion is resumed with the failure and the same
 * error is then rethrown.
 */
package app.coroutine;

import J2.i_2;

import q2.m_2;
import q2.n_2;
import q2.s_2;

import s2.d_2;

import app.func.l_2;
import app.func.p_2;

public abstract class CoroutineStarter {
    private static final void resumeWithError(d_2 completion, Throwable error) {
        completion.e(m_2.a(n_2.a(error)));
        // The rethrow follows the failed resume, so the completion is notified and the caller
        // still sees the original error.
        throw sneakyThrow(error);
    }

    public static final void startCoroutine(d_2 coroutine, d_2 completion) {
        try {
            d_2 intercepted = t2.b_2.b(coroutine);
            i_2.c(intercepted, m_2.a(s_2.a), null, 2, null);
        } catch (Throwable e) {
            resumeWithError(completion, e);
        }

    }

    public static void startUndispatched(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object unused) {
        // Bit 4 of mask clears onCancellation before delegating, so mask 6 (6 & 4 = 4) sends null
        // and mask 2 keeps the given value. unused is never read.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }

        startUndispatched(block, receiver, completion, onCancellation);
    }

    public static final void startUndispatched(p_2 block, Object receiver, d_2 completion, l_2 onCancellation) {
        try {
            // The continuation is built from block, receiver and completion before it is started,
            // so receiver reaches the block through it.
            d_2 intercepted = t2.b_2.b(t2.b_2.a(block, receiver, completion));
            i_2.b(intercepted, m_2.a(s_2.a), onCancellation);
        } catch (Throwable e) {
            resumeWithError(completion, e);
        }

    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
