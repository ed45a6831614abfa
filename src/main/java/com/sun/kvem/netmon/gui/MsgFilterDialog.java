package com.sun.kvem.netmon.gui;

import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class provides a dialog where one may create message filter.
 */
public abstract class MsgFilterDialog extends JDialog {

    /**
     * Stays null until OK creates a filter, so a cancelled dialog returns null or a previously set
     * filter from getFilter.
     */
    protected Filter filter = null;

    /**
     * Filled by the elements of filter dialog, like labels and text boxes.
     */
    protected JPanel content = new JPanel();

    // Labels, the elements of content.
    private Vector labels = new Vector();

    // Max size of labels. Is used to align labels.
    private Dimension maxLabelSize = new Dimension();

    protected MsgFilterDialog() {
        getAccessibleContext().setAccessibleName(
            ToolkitResources.getString("NETMON_MESSAGE_FILTER"));
        getAccessibleContext().setAccessibleDescription(
            ToolkitResources.getString("NETMON_MESSAGE_FILTER_DESC"));
    }

    public abstract void setFilter(Filter filter);

    /**
     * @return Created filter.
     */
    public Filter getFilter() {

        return filter;
    }

    // Resets filter dialog fields to make them contain default values.
    protected abstract void reset();

    // Creates filter basing on dialog field values.
    protected abstract void createFilter();

    /**
     * @return Panel filled by OK, Cancel and Reset buttons.
     */
    protected Component createButtonsPanel() {

        final JButton okButton = new JButton(ToolkitResources.getString("OK"));
        final JButton cancelButton = new JButton(ToolkitResources.getString("CANCEL"));
        final JButton resetButton = new JButton(ToolkitResources.getString("RESET"));

        // Mnemonic is the first character of the localized shortcut string; an empty string throws
        // StringIndexOutOfBoundsException.
        okButton.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {

                // Builds the filter from the fields before disposing, so getFilter sees the result
                // after the dialog closes.
                createFilter();
                dispose();
            }
        });

        cancelButton.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {

                dispose();
            }
        });

        resetButton.setMnemonic(ToolkitResources.getString("RESET_SHORTCUT").charAt(0));
        resetButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {

                reset();
            }
        });

        Box buttonsPanel = Box.createHorizontalBox();

        buttonsPanel.add(okButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonsPanel.add(cancelButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonsPanel.add(resetButton);
        return buttonsPanel;
    }

    /**
     * Adds the pair label/component to the dialog content.
     *
     * @param labelText    the text of the label.
     * @param comp    component  the label is for.
     */
    protected void addToContent(String labelText, Component comp) {

        Box container = Box.createHorizontalBox();

        JLabel label = new JLabel(labelText);

        Dimension dim = label.getPreferredSize();
        // Label width grows to the widest label plus 5 pixels, and every earlier label is resized
        // too, keeping all components aligned in one column.
        if (dim.width + 5 > maxLabelSize.width) {
            maxLabelSize.width = dim.width + 5;

            for (int i=0; i<labels.size(); i++) {
                JLabel tmp = (JLabel)labels.elementAt(i);
                tmp.setPreferredSize(maxLabelSize);
            }
        }
        labels.add(label);
        // All labels share one Dimension instance, so later widening changes each of them.
        label.setPreferredSize(maxLabelSize);
        label.setLabelFor(comp);
        container.add(label);
        container.add(comp);
        content.add(container);
    }
}
