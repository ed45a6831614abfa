package com.sun.kvem.beansbinding;

import java.beans.PropertyChangeListener;

/**
 * A value that can be read, written and watched: the two ends a Binding keeps
 * in step.
 */
public interface Property<T> {

    T getValue();

    /**
     * The value must be of getWriteType; Binding converts it before calling.
     */
    void setValue(T value);

    /** The type setValue takes. */
    Class<?> getWriteType();

    /** The listener is told of each change with the old and the new value. */
    void addValueChangeListener(PropertyChangeListener listener);

    void removeValueChangeListener(PropertyChangeListener listener);
}
