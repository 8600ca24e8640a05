package app.exception;

import internal.ParentScope;

import coroutines.ElementBase;
import coroutines.Interceptor;

public abstract class SealedExceptionElement extends ElementBase implements Interceptor {
    private SealedExceptionElement() {
    }

    // The marker argument is ignored; it only selects this public entry point
    public SealedExceptionElement(ParentScope marker) {
        // Delegates to the private constructor, so subclasses must pass a marker.
        this();
    }
}
