package com.sun.kvem.beansbinding;

/**
 * A property of a plain bean (one that tells nobody of its changes): the
 * changes made through this adapter are told to its listeners.
 */
public class PropertyAdapter<T> extends BeanProperty<T> {

    public PropertyAdapter(Object bean, String propertyName) {
        super(bean, propertyName);
    }

    /**
     * The old value is read before the write and the new one after it. PropertyChangeSupport fires
     * nothing when both are equal and non-null.
     */
    public void setValue(T value) {
        T old = getValue();
        write(value);
        listeners.firePropertyChange(propertyName, old, getValue());
    }
}
