/*
 * Edits SMS/CBS filter criteria with three combo boxes (protocol, type, direction) and three text
 * fields (from, to, content), and converts them to and from a Properties-backed GenericMsgFilter.
 * Each combo selection is stored as its index written as a string, and index 0 is the "all" entry
 * in each box. setFilter loads an existing filter, reset returns every control to its default, and
 * createFilter writes a new filter to the inherited field. Choosing the binary type makes the
 * content field read-only.
 */
package com.sun.kvem.netmon.gui.sms;

import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.netmon.util.GenericMsgFilter;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class MsgFilterDialog extends com.sun.kvem.netmon.gui.MsgFilterDialog {
    JComboBox protocolField = new JComboBox(new String[] {
	ToolkitResources.getString("NETMON_ALL"),
	ToolkitResources.getString("WMA_CONSOLE.SMS"),
	ToolkitResources.getString("WMA_CONSOLE.CBS"),
    });
    JComboBox typeField = new JComboBox(new String[] {
	ToolkitResources.getString("NETMON_ALL"),
	ToolkitResources.getString("WMA_CONSOLE.TEXT"),
	ToolkitResources.getString("WMA_CONSOLE.BINARY"),
    });
    JComboBox directionField = new JComboBox(new String[]{
	ToolkitResources.getString("NETMON_ALL"),
	ToolkitResources.getString("NETMON_IN"),
	ToolkitResources.getString("NETMON_OUT"),
	});
    /**
     * Declares the from, to and content fields in a single statement.
     */
    JTextField fromField = new JTextField(),
               toField = new JTextField(),
               contentField = new JTextField();

    public MsgFilterDialog() {
        super();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        addToContent(ToolkitResources.getString("NETMON_PROTOCOL") + ":", protocolField);
        addToContent(ToolkitResources.getString("TYPE") + ":", typeField);
        addToContent(ToolkitResources.getString("NETMON_DIRECTION") + ":", directionField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.FROM") + ":", fromField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.TO") + ":", toField);
        addToContent(ToolkitResources.getString("NETMON_CONTENT") + ":", contentField);
	// Index 2 is the binary entry; while it is selected the content field cannot be typed in, but
	// its text is kept and still saved by createFilter. setFilter and reset change the selection
	// through setSelectedIndex, so they switch editability through this listener as well.
	typeField.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent ie) {
		    JComboBox cb = (JComboBox)ie.getItemSelectable();
		    contentField.setEditable(cb.getSelectedIndex() != 2);
		}
	    });
        content.add(Box.createRigidArea(new Dimension(0, 5)));
        content.add(createButtonsPanel());
        content.add(Box.createRigidArea(new Dimension(0, 5)));
        // Fixes the preferred width at 300 while keeping the height BoxLayout computed, so pack
        // sizes the dialog around a 300-pixel-wide content pane.
        content.setPreferredSize(new Dimension(300, (int)content.getPreferredSize().getHeight()));
        setContentPane(content);
        pack();
        setResizable(false);
    }

    public void setFilter(Filter filter) {
        if (filter instanceof GenericMsgFilter) {
            Properties props = ((GenericMsgFilter)filter).getCriteria().getProperties();

            // Stored combo values must be numeric indexes within each box's range: parseInt throws
            // NumberFormatException on anything else, and nothing here catches it.
            protocolField.setSelectedIndex(Integer.parseInt(props.getProperty("protocol", "0")));
            typeField.setSelectedIndex(Integer.parseInt(props.getProperty("type", "0")));
            directionField.setSelectedIndex(Integer.parseInt(props.getProperty("direction", "0")));
            fromField.setText(props.getProperty("from", ""));
            toField.setText(props.getProperty("to", ""));
            contentField.setText(props.getProperty("content", ""));
        }
    }

    /**
     * Setting the type back to 0 also makes the content field editable again through the item
     * listener.
     */
    protected void reset() {
        directionField.setSelectedIndex(0);
        protocolField.setSelectedIndex(0);
        typeField.setSelectedIndex(0);
        fromField.setText("");
        toField.setText("");
        contentField.setText("");
    }

    /**
     * All six keys are written, so an untouched dialog yields "0" for direction, protocol and type
     * and empty strings for the text fields.
     */
    protected void createFilter() {
        Properties props = new Properties();
        props.setProperty("direction", Integer.toString(directionField.getSelectedIndex()));
        props.setProperty("protocol", Integer.toString(protocolField.getSelectedIndex()));
        props.setProperty("type", Integer.toString(typeField.getSelectedIndex()));
        props.setProperty("from", fromField.getText());
        props.setProperty("to", toField.getText());
        props.setProperty("content", contentField.getText());

        MsgFilterCriteria criteria = new MsgFilterCriteria(props);
        filter = new GenericMsgFilter(criteria);
    }
}
