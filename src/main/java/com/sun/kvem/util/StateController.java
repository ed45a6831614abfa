/*
 * Document listener that re-evaluates its condition on every insert, removal or attribute change
 * and sets the component's enabled state to the result.
 */
package com.sun.kvem.util;

import java.awt.Component;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StateController implements DocumentListener {
    private final Component component;
    private final StateCondition condition;
    
    public StateController(Component component, StateCondition condition) {
        this.component = component;
        this.condition = condition;
    }
    
    /**
     * The condition receives the event itself, so it can inspect the changed document's contents.
     */
    public void changedUpdate(DocumentEvent e) {
        component.setEnabled(condition.enable(component, e));
    }

    public void insertUpdate(DocumentEvent e) {
        component.setEnabled(condition.enable(component, e));
    }
    
    public void removeUpdate(DocumentEvent e) {
        component.setEnabled(condition.enable(component, e));
    }
}
