/*
 * Mirrors the component's text as a property named at construction. The document listener calls
 * changed for each insert, removal or attribute change, and changed compares the cached text with
 * the current one to build the event. Listeners may take every event or only those of one name,
 * and getText reads the component, not the cache.
 */
package com.sun.kvem.beansbinding.adapters;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The text of a text component as a bean property that tells each edit to
 * its listeners, with this adapter as the source of the events.
 */
public class JTextComponentAdapter {

    private final JTextComponent component;
    private final String propertyName;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private String text;

    public JTextComponentAdapter(JTextComponent component, String propertyName) {
        this.component = component;
        this.propertyName = propertyName;
        // Set before the listener is added, so the first edit reports the text the component had
        // at construction as its old value.
        text = component.getText();
        component.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
    }

    private void changed() {
        String old = text;
        text = component.getText();
        // An attribute-only change leaves the text equal, so nothing is sent; typing "b" after "a"
        // sends "a" to "ab".
        listeners.firePropertyChange(propertyName, old, text);
    }

    public String getText() {
        return component.getText();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(name, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }
}
