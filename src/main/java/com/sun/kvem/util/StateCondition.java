/*
 * Callback that decides whether a component is enabled after a document edit.
 */
package com.sun.kvem.util;

import java.awt.Component;

import javax.swing.event.DocumentEvent;

public interface StateCondition {
    public boolean enable(Component component, DocumentEvent event);
}
