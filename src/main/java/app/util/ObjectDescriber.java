/*
 * Builds a one-line text form of an object: its simple class name followed by the added values in
 * braces, such as Point{3, 4}. of starts a ToStringHelper, and add appends values to a linked list
 * in call order. toString walks that list once and joins the values with commas.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public abstract class ObjectDescriber {
    /**
     * Throws NullPointerException for a null object, because getClass is called on it.
     */
    public static ToStringHelper of(Object object) {
        return new ToStringHelper(object.getClass().getSimpleName());
    }

    public static final class ToStringHelper {
        private final String className;
        /**
         * head is an empty sentinel, so appending never needs a special case for the first value;
         * tail always points at the last node.
         */
        private final ValueNode head = new ValueNode();
        private ValueNode tail = head;
        private boolean omitNullValues = false;
        private boolean omitEmptyValues = false;

        private ToStringHelper(String className) {
            this.className = (String) Preconditions.checkNotNull(className);
        }

        private ToStringHelper.ValueNode appendNode() {
            ToStringHelper.ValueNode next = new ToStringHelper.ValueNode();
            this.tail.next = next;
            this.tail = next;
            return next;
        }

        private ToStringHelper addValue(Object value) {
            this.appendNode().value = value;
            return this;
        }

        /**
         * Called only for non-null values. Anything that is not a char sequence, collection, map,
         * Emptiable or array counts as non-empty.
         */
        private static boolean isEmptyValue(Object object) {
            if (object instanceof CharSequence) {
                return ((CharSequence)object).length() == 0;
            } else if (object instanceof Collection) {
                return ((Collection)object).isEmpty();
            } else if (object instanceof Map) {
                return ((Map)object).isEmpty();
            } else if (object instanceof Emptiable) {
                return !((Emptiable)object).isNotEmpty();
            } else {
                return object.getClass().isArray() && Array.getLength(object) == 0;
            }
        }

        public ToStringHelper add(Object value) {
            return this.addValue(value);
        }

        @Override
        public String toString() {
            // The omit flags are read once, so the whole walk uses one consistent setting.
            boolean omitNullValuesSnapshot = this.omitNullValues;
            boolean omitEmptyValuesSnapshot = this.omitEmptyValues;
            String separator = "";
            StringBuilder builder = new StringBuilder(32);
            builder.append(this.className);
            builder.append('{');

            for(ToStringHelper.ValueNode valueNode = this.head.next; valueNode != null; valueNode = valueNode.next) {
                Object value = valueNode.value;
                if (value == null) {
                    if (omitNullValuesSnapshot) {
                        continue;
                    }
                } else if (omitEmptyValuesSnapshot && isEmptyValue(value)) {
                    continue;
                }

                builder.append(separator);
                separator = ", ";
                // Values added through add have no name, so only their text is written.
                String fieldName = valueNode.name;
                if (fieldName != null) {
                    builder.append(fieldName).append('=');
                }

                // An array is wrapped in a one-element Object array so deepToString handles
                // primitive and nested arrays alike, and then the outer brackets are cut off. For
                // example, int[]{1, 2} gives "[[1, 2]]", which is trimmed to "[1, 2]".
                if (value != null && value.getClass().isArray()) {
                    Object[] objectArray = new Object[]{value};
                    String arrayString = Arrays.deepToString(objectArray);
                    builder.append(arrayString, 1, arrayString.length() - 1);
                } else {
                    builder.append(value);
                }
            }

            return builder.append('}').toString();
        }

        private static class ValueNode {
            String name;
            Object value;
            ToStringHelper.ValueNode next;
        }
    }
}
