/*
 * Reads and writes one JavaBeans property of a given object through reflection. The constructor
 * finds the property's getter and setter with the Introspector, and getValue and write call them.
 * getWriteType gives the setter's parameter type, which Binding converts values to. Listener
 * registration lives here, but firing is left to subclasses.
 */
package com.sun.kvem.beansbinding;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A named JavaBeans property of an object, read and written through its getter
 * and setter; the base of PropertyAdapter and PropertyWrapper.
 */
abstract class BeanProperty<T> implements Property<T> {

    protected final Object bean;
    protected final String propertyName;
    private final Method getter;
    private final Method setter;
    /**
     * Events fired through this support carry the property object, not the bean, as their source.
     */
    protected final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    BeanProperty(Object bean, String propertyName) {
        this.bean = bean;
        this.propertyName = propertyName;
        PropertyDescriptor found = null;
        try {
            // If several descriptors carry the name, the last one found is used.
            PropertyDescriptor[] all = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
            for (int i = 0; i < all.length; i++) {
                if (all[i].getName().equals(propertyName)) {
                    found = all[i];
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e.toString());
        }
        if (found == null) {
            throw new IllegalArgumentException("No property " + propertyName + " in " + bean.getClass());
        }
        // Either method may be null for a read-only or write-only property.
        getter = found.getReadMethod();
        setter = found.getWriteMethod();
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return (T) invoke(getter);
    }

    /** Writes the value to the bean. */
    protected void write(T value) {
        invoke(setter, value);
    }

    public Class<?> getWriteType() {
        // Binding converts each value to this type before calling setValue.
        return setter.getParameterTypes()[0];
    }

    private Object invoke(Method method, Object... args) {
        try {
            return method.invoke(bean, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.toString());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions thrown by the bean come out unchanged; other causes are wrapped,
            // keeping only their text.
            throw cause instanceof RuntimeException ? (RuntimeException) cause
                : new IllegalStateException(cause.toString());
        }
    }

    /**
     * Nothing here fires events; subclasses such as PropertyAdapter fire them after writing.
     */
    public void addValueChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void removeValueChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }
}
