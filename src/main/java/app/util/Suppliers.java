/*
 * Wraps value suppliers so that a computation runs at most once, or so that a fixed object is
 * returned. memoize picks a serializable or a plain caching wrapper depending on whether the
 * delegate is Serializable, and returns a supplier that already caches unchanged. Both caching
 * wrappers use double-checked locking on a volatile initialized flag, computing inside a lock only
 * on the first call.
 */
package app.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Factory methods for {@link ValueSupplier} instances.
 */
public abstract class Suppliers {
    public static ValueSupplier memoize(ValueSupplier delegate) {
        // An instance of either caching class is returned as is, so wrapping twice never adds a
        // second caching layer.
        return !(delegate instanceof MemoizingSupplier) && !(delegate instanceof SerializableMemoizingSupplier) ? (delegate instanceof Serializable ? new SerializableMemoizingSupplier(delegate) : new MemoizingSupplier(delegate)) : delegate;
    }

    public static ValueSupplier ofInstance(Object instance) {
        return new ConstantSupplier(instance);
    }

    private static class ConstantSupplier implements ValueSupplier, Serializable {
        final Object instance;

        ConstantSupplier(Object instance) {
            this.instance = instance;
        }

        @Override
        public Object get() {
            return this.instance;
        }

        @Override
        public String toString() {
            String instanceString = String.valueOf(this.instance);
            // 22 is the length of the fixed text, 21 for "Suppliers.ofInstance(" plus 1 for ")",
            // so the builder never has to grow.
            return (new StringBuilder(22 + instanceString.length())).append("Suppliers.ofInstance(").append(instanceString).append(")").toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ConstantSupplier) {
                ConstantSupplier that = (ConstantSupplier)obj;
                return Equality.equal(this.instance, that.instance);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Equality.hash(this.instance);
        }
    }

    static class SerializableMemoizingSupplier implements ValueSupplier, Serializable {
        final ValueSupplier delegate;
        /**
         * Being transient, initialized is false and value is null after deserialization, so the
         * first get calls the delegate again.
         */
        transient volatile boolean initialized;
        transient Object value;

        SerializableMemoizingSupplier(ValueSupplier delegate) {
            this.delegate = (ValueSupplier) Preconditions.checkNotNull(delegate);
        }

        @Override
        public Object get() {
            // The value is written before the volatile flag, so a thread that sees initialized as
            // true also sees the value. The call that computes returns the delegate's result
            // directly; later calls pass the stored value through SupplierValues.unwrap.
            if (!this.initialized) {
                synchronized(this) {
                    if (!this.initialized) {
                        Object t = this.delegate.get();
                        this.value = t;
                        this.initialized = true;
                        return t;
                    }
                }
            }

            return SupplierValues.unwrap(this.value);
        }

        @Override
        public String toString() {
            Object delegate = this.initialized ? "<supplier that returned " + this.value + ">" : this.delegate;
            String valueOf = String.valueOf(delegate);
            // 19 is the length of "Suppliers.memoize(" (18) plus ")" (1).
            return (new StringBuilder(19 + valueOf.length())).append("Suppliers.memoize(").append(valueOf).append(")").toString();
        }
    }

    static class MemoizingSupplier implements ValueSupplier {
        /**
         * Set to null once the value is computed. This drops the reference to the delegate, and
         * toString uses the null to tell that the value has been computed.
         */
        volatile ValueSupplier delegate;
        volatile boolean initialized;
        Object value;

        MemoizingSupplier(ValueSupplier delegate) {
            this.delegate = (ValueSupplier) Preconditions.checkNotNull(delegate);
        }

        @Override
        public Object get() {
            if (!this.initialized) {
                synchronized(this) {
                    if (!this.initialized) {
                        ValueSupplier currentDelegate = this.delegate;
                        // delegate is nulled only inside this block, after initialized becomes
                        // true, so it is non-null whenever this branch runs.
                        Objects.requireNonNull(currentDelegate);
                        Object t = currentDelegate.get();
                        this.value = t;
                        this.initialized = true;
                        this.delegate = null;
                        return t;
                    }
                }
            }

            return SupplierValues.unwrap(this.value);
        }

        @Override
        public String toString() {
            Object description = this.delegate;
            if (description == null) {
                String valueString = String.valueOf(this.value);
                // 25 is the length of "<supplier that returned " (24) plus ">" (1).
                description = (new StringBuilder(25 + valueString.length())).append("<supplier that returned ").append(valueString).append(">").toString();
            }

            String descriptionString = String.valueOf(description);
            return (new StringBuilder(19 + descriptionString.length())).append("Suppliers.memoize(").append(descriptionString).append(")").toString();
        }
    }
}
