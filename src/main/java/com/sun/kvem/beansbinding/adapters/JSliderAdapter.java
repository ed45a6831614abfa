/*
 * Keeps the last seen slider value so each ChangeEvent can become a property change, under the
 * name given at construction, with the old and new value. getValue and setValue go straight to the
 * slider. A setValue that moves the slider comes back to the listeners through the same change
 * listener.
 */
package com.sun.kvem.beansbinding.adapters;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The value of a slider as a bean property that tells its changes (the slider
 * only tells them as ChangeEvents).
 */
public class JSliderAdapter {

    private final JSlider slider;
    private final String propertyName;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private int value;

    public JSliderAdapter(JSlider slider, String propertyName) {
        this.slider = slider;
        this.propertyName = propertyName;
        value = slider.getValue();
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int old = value;
                value = JSliderAdapter.this.slider.getValue();
                // The slider also sends change events that leave its value alone; then old equals
                // value and PropertyChangeSupport sends nothing.
                listeners.firePropertyChange(JSliderAdapter.this.propertyName, old, value);
            }
        });
    }

    public int getValue() {
        return slider.getValue();
    }

    public void setValue(int value) {
        slider.setValue(value);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(name, listener);
    }
}
