/*
 * Declares an Operation that merges two untyped Object values into a single Object result.
 */
package app.func;

import core.Operation;

public interface Combiner extends Operation {
    public Object combine(Object obj1, Object obj2);
}
