/*
 * Edits the five SIP filter criteria (direction, method, from, to, subject) and converts them to
 * and from a Properties-backed GenericMsgFilter. setFilter copies an existing filter's properties
 * into the controls, reset clears them, and createFilter reads them back into the inherited filter
 * field. Direction is stored as the combo box index written as a string, so the index order of
 * directionCbx and the property keys must stay the same in setFilter and createFilter.
 */
package com.sun.kvem.netmon.gui.sip;

import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.netmon.util.GenericMsgFilter;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MsgFilterDialog extends com.sun.kvem.netmon.gui.MsgFilterDialog {

    JTextField methodField = new JTextField(20);
    JTextField fromField = new JTextField();
    JTextField toField = new JTextField();
    JTextField subjectField = new JTextField();
    /**
     * Index 0 is the blank choice that reset selects, and indices 1 and 2 are incoming and
     * outgoing; the selected index, not its text, is what gets saved as the direction property.
     */
    JComboBox directionCbx = new JComboBox(new String[] {"",
        ToolkitResources.getString("SIP.NETMON_INCOMING"),
        ToolkitResources.getString("SIP.NETMON_OUTGOING")});

    public MsgFilterDialog() {
        super();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(12, 8, 12, 12));
        
        JPanel topPanel = new JPanel();
        // With two columns, the components added below pair up as label and field rows, so the
        // order of the add calls fixes which label sits beside which control.
        TableLayout tableLayout = new TableLayout(2);
	tableLayout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
	tableLayout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);

        tableLayout.setInsets(new Insets(0, 4, 4, 0));
        topPanel.setLayout(tableLayout);
        topPanel.add(new ResourceLabel("NETMON_DIRECTION"));
        topPanel.add(directionCbx);
        topPanel.add(new ResourceLabel("SIP.NETMON_METHOD"));
        topPanel.add(methodField);
        topPanel.add(new ResourceLabel("SIP.NETMON_FROM"));
        topPanel.add(fromField);
        topPanel.add(new ResourceLabel("SIP.NETMON_TO"));
        topPanel.add(toField);
        topPanel.add(new ResourceLabel("SIP.NETMON_SUBJECT"));
        topPanel.add(subjectField);

        content.add(topPanel);
        content.add(Box.createRigidArea(new Dimension(0, 5)));
        content.add(createButtonsPanel());

        // pack runs before setResizable(false), so the dialog is locked at the size the layout
        // computed.
        setContentPane(content);
        pack();
        setResizable(false);
    }

    /**
     * Only a GenericMsgFilter is loaded; any other filter, or null, leaves the controls unchanged.
     */
    public void setFilter(Filter filter) {
        if (filter instanceof GenericMsgFilter) {
            // Missing keys fall back to defaults: direction to "0", the blank choice, and the text
            // fields to empty strings.
            Properties properties = ((GenericMsgFilter)filter).getCriteria().getProperties();
            String direction =
                properties.getProperty("direction", "0");

            int index = 0;
            // A non-numeric direction value such as "x" is caught and leaves index at 0.
            try {
                index = Integer.parseInt(direction);
            } catch (NumberFormatException nfe) {
            }
            directionCbx.setSelectedIndex(index);

            methodField.setText(properties.getProperty("method", ""));
            fromField.setText(properties.getProperty("from", ""));
            toField.setText(properties.getProperty("to", ""));
            subjectField.setText(properties.getProperty("subject", ""));
        }
    }

    protected void reset() {
        directionCbx.setSelectedIndex(0);
        methodField.setText("");
        fromField.setText("");
        toField.setText("");
        subjectField.setText("");
    }

    /**
     * Every key is written even when empty, so an untouched dialog yields direction "0" and four
     * empty strings; the result is stored in the inherited filter field rather than returned.
     */
    protected void createFilter() {
        Properties props = new Properties();
        props.setProperty("direction", Integer.toString(directionCbx.getSelectedIndex()));
        props.setProperty("method", methodField.getText());
        props.setProperty("from", fromField.getText());
        props.setProperty("to", toField.getText());
        props.setProperty("subject", subjectField.getText());
        
        MsgFilterCriteria criteria = new MsgFilterCriteria(props);
        filter = new GenericMsgFilter(criteria);
    }
}
