package com.sun.kvem.beansbinding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

/**
 * A property of a bean that tells its own changes to the listeners it takes
 * with addPropertyChangeListener(String, PropertyChangeListener), such as a
 * Swing component or an adapter of the adapters package.
 */
public class PropertyWrapper<T> extends BeanProperty<T> {

    public PropertyWrapper(Object bean, String propertyName) {
        super(bean, propertyName);
        try {
            Method add = bean.getClass().getMethod("addPropertyChangeListener", String.class,
                                                   PropertyChangeListener.class);
            // The bean's events are fired again with this wrapper as their source, under this
            // property's name.
            add.invoke(bean, propertyName, new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    listeners.firePropertyChange(PropertyWrapper.this.propertyName,
                                                 evt.getOldValue(), evt.getNewValue());
                }
            });
        } catch (Exception e) {
            // Any failure to find or call the method ends here, including an exception thrown by
            // the method itself.
            throw new IllegalArgumentException(bean.getClass() + " tells no property changes");
        }
    }

    /**
     * Fires nothing itself; the bean reports the change through the listener added in the
     * constructor.
     */
    public void setValue(T value) {
        write(value);
    }
}
