/*
 * A context element registered under ExceptionHandler.KEY that hands each throwable to the handler
 * returned by Thread's static getUncaughtExceptionPreHandler method, on a narrow range of Android
 * releases. handleException checks the version, gets the reflected Method from getPreHandler,
 * invokes it with no receiver and forwards the throwable if the result is a
 * Thread.UncaughtExceptionHandler. The lookup runs lazily, and its outcome is cached, including a
 * failed lookup.
 */
package app.exception;

import coroutines.ExceptionHandler;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import coroutinecontext.ContextElement;
import coroutinecontext.ContextHolder;

public final class PreHandlerExceptionHandler extends ContextElement implements ExceptionHandler {
    /**
     * Starts as this, because null is itself a valid cached result meaning the method was not
     * found; volatile, so a result cached on one thread is seen on others.
     */
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        super(ExceptionHandler.KEY);
    }

    @Override
    public void handleException(
            ContextHolder context, Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        // Only Android 8.0 and 8.1 forward to the platform's pre-handler
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Method method = getPreHandler();
            // A null Method skips forwarding; an exception thrown inside the invoked method
            // reaches the caller wrapped in InvocationTargetException.
            Object preHandler = method != null ? method.invoke(null) : null;
            Thread.UncaughtExceptionHandler catchable = preHandler instanceof Thread.UncaughtExceptionHandler
                    ? (Thread.UncaughtExceptionHandler) preHandler : null;
            if (catchable != null) {
                catchable.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }

    private Method getPreHandler() {
        // _preHandler still holds this until the lookup has run once
        Object cached = _preHandler;
        if (cached != this) {
            return (Method) cached;
        } else {
            Method method = null;
            try {
                Method candidate = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // Only a public static method is accepted, because it is invoked with a null
                // receiver.
                if (Modifier.isPublic(candidate.getModifiers()) && Modifier.isStatic(candidate.getModifiers())) {
                    method = candidate;
                }

            } catch (Throwable ignore) {
            }

            // Null is cached too, so a failed lookup is not retried; two threads racing here both
            // do the same lookup and store the same outcome.
            _preHandler = method;
            return method;
        }
    }
}
