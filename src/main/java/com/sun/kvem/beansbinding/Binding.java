package com.sun.kvem.beansbinding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;

/**
 * Keeps a target property in step with a source property: the target takes
 * the source's value when bound and at each change of the source; with
 * READ_WRITE the source also takes the target's changes. Numbers are converted
 * between the properties' types (BigDecimal, Integer, Double...), a Boolean
 * stands for 1 or 0.
 */
public class Binding<S, T> {

    public enum UpdateStrategy {
        /** The target follows the source. */
        READ,
        /** Each follows the other. */
        READ_WRITE
    }

    private final UpdateStrategy strategy;
    private final Property<S> source;
    private final Property<T> target;
    /**
     * True only while copy is inside setValue. Because copy is synchronized, one binding copies in
     * one direction at a time.
     */
    private boolean updating;

    private final PropertyChangeListener sourceListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            copy(source, target);
        }
    };

    private final PropertyChangeListener targetListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            copy(target, source);
        }
    };

    public Binding(UpdateStrategy strategy, Property<S> source, Property<T> target) {
        this.strategy = strategy;
        this.source = source;
        this.target = target;
    }

    /**
     * The first copy runs before any listener is added, so with READ_WRITE the source's value wins
     * at binding time.
     */
    public void bind() {
        copy(source, target);
        source.addValueChangeListener(sourceListener);
        if (strategy == UpdateStrategy.READ_WRITE) {
            target.addValueChangeListener(targetListener);
        }
    }

    /**
     * Removing the target listener is harmless under READ, where it was never added.
     */
    public void unbind() {
        source.removeValueChangeListener(sourceListener);
        target.removeValueChangeListener(targetListener);
    }

    /** Copies the value; a change it causes on the other side is not copied back. */
    @SuppressWarnings("unchecked")
    private synchronized void copy(Property from, Property to) {
        if (updating) {
            return;
        }
        // convert returns null for a value that is not a number, and copy then skips the write.
        Object value = convert(from.getValue(), to.getWriteType());
        if (value == null) {
            return; // nothing to copy (a field being edited)
        }
        updating = true;
        try {
            to.setValue(value);
        } finally {
            updating = false;
        }
    }

    /**
     * Examples: Integer 3 to Double gives 3.0; "12.7" to int gives 12; true to Integer gives 1;
     * "abc" gives null. Values out of range wrap, so 3000000000 to int gives -1294967296. Any type
     * not listed gets the BigDecimal itself.
     */
    static Object convert(Object value, Class<?> type) {
        // isInstance is false for primitive classes, so even an Integer bound for int goes through
        // BigDecimal.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        BigDecimal number;
        try {
            number = value instanceof Boolean ? (((Boolean) value).booleanValue()
                                                        ? BigDecimal.ONE : BigDecimal.ZERO)
            : value instanceof BigDecimal ? (BigDecimal) value
            : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return null; // not a number (yet), nothing to convert
        }
        // Any non-zero number, negative included, becomes true.
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(number.signum() != 0);
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(number.intValue());
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(number.longValue());
        } else if (type == Double.class || type == double.class) {
            return Double.valueOf(number.doubleValue());
        } else if (type == Float.class || type == float.class) {
            return Float.valueOf(number.floatValue());
        }
        return number;
    }
}
