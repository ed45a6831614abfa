/*
 * Edits a message filter made of two text criteria, stored as the properties "URL" and "content"
 * in a GenericMsgFilter. setFilter copies an existing filter's values into the fields, and reset
 * clears them. createFilter builds a new filter from the current text and stores it in the
 * inherited filter field.
 */
package com.sun.kvem.netmon.gui.stream;

import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.netmon.util.GenericMsgFilter;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JTextField;

public class MsgFilterDialog extends com.sun.kvem.netmon.gui.MsgFilterDialog {

    JTextField URLField = new JTextField();
    JTextField contentField = new JTextField();

    public MsgFilterDialog() {
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        addToContent(ToolkitResources.getString("URL")+":", URLField);
        addToContent(ToolkitResources.getString("NETMON_CONTENT")+":",
                     contentField);
        content.add(Box.createRigidArea(new Dimension(0, 5)));
        content.add(createButtonsPanel());
        content.add(Box.createRigidArea(new Dimension(0, 5)));
        // Fixes the width at 300 and keeps the height computed from the rows already added, so it
        // has to follow all the add calls.
        content.setPreferredSize
            (new Dimension(300, (int)content.getPreferredSize().getHeight()));
        setContentPane(content);
        pack();
        setResizable(false);
    }

    public void setFilter(Filter filter) {
        // Filters of any other type are ignored and leave the fields as they were; a missing key
        // shows as an empty field.
        if (filter instanceof GenericMsgFilter) {
            MsgFilterCriteria criteria 
                = ((GenericMsgFilter)filter).getCriteria();
            Properties p = criteria.getProperties();
            URLField.setText(p.getProperty("URL", ""));
            contentField.setText(p.getProperty("content", ""));
        }
    }

    protected void reset() {
        URLField.setText("");
        contentField.setText("");
    }
    
    protected void createFilter() {
        Properties p = new Properties();
        // Empty fields are stored as empty strings rather than left out of the properties.
        p.setProperty("URL", URLField.getText());
        p.setProperty("content", contentField.getText());
        MsgFilterCriteria criteria = new MsgFilterCriteria(p);
        filter = new GenericMsgFilter(criteria);
    }

}
