/*
 * Renders list cells with the default look, then replaces the text with "name - class" for
 * common.MidletEntry values. Any other value keeps the default renderer's text.
 */
package com.sonyericsson.sdkme.tools;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a MIDlet entry point (common.MidletEntry) of ListDialog's list by its name and class.
 */
final class EntryCellRenderer extends DefaultListCellRenderer {

    public final Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The super call sets the colors, border and default text first, so setText below changes
        // only the text.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof com.sonyericsson.sdkme.common.MidletEntry) {
            com.sonyericsson.sdkme.common.MidletEntry entry = (com.sonyericsson.sdkme.common.MidletEntry) value;
            setText(entry.getName() + " - " + entry.getClassName());
        }
        return this;
    }
}
