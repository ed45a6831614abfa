package com.sun.kvem.environment;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the emulator configurations: keeps the property change listeners
 * that are told when a configuration value changes.
 */
public abstract class EmulatorConfigurationSupport implements EmulatorConfiguration {

    /**
     * Listeners are not saved with the configuration.
     */
    private transient PropertyChangeSupport changeSupport;

    /**
     * Created lazily under the lock, so concurrent first calls share one support object. The field
     * is transient, so after deserialization it is null and is rebuilt here.
     */
    private synchronized PropertyChangeSupport getChangeSupport() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(listener);
    }

    /**
     * Tells the listeners that the named property changed from oldValue to newValue.
     */
    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        // PropertyChangeSupport sends no event when the old and new values are equal and not null.
        getChangeSupport().firePropertyChange(name, oldValue, newValue);
    }
}
