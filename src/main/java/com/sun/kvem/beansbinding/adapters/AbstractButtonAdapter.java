/*
 * Turns the button's item events into "selected" property changes for listeners registered by
 * name, with the adapter as the event source. Reads and writes go straight to the button, so
 * isSelected and setSelected never use a stored copy.
 */
package com.sun.kvem.beansbinding.adapters;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.AbstractButton;

/**
 * The selected state of a button (a check box) as a bean property "selected"
 * that tells its changes.
 */
public class AbstractButtonAdapter {

    private final AbstractButton button;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    public AbstractButtonAdapter(AbstractButton button) {
        this.button = button;
        button.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // The old value is the opposite of the new one: checking an unchecked box fires
                // false to true.
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                listeners.firePropertyChange("selected", !selected, selected);
            }
        });
    }

    public boolean isSelected() {
        return button.isSelected();
    }

    public void setSelected(boolean selected) {
        button.setSelected(selected);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(name, listener);
    }
}
