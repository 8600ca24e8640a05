/*
 * Declares an Operation that transforms one untyped Object value into another Object result.
 */
package app.func;

import core.Operation;

public interface Mapper extends Operation {
    public Object apply(Object obj);
}
