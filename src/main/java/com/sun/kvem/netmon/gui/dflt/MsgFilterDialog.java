/*
 * Filter dialog with a single content field, built on the shared MsgFilterDialog base, whose
 * content panel, buttons panel and filter field it uses. setFilter copies the "content" criterion
 * of an existing GenericMsgFilter into the field. reset clears the field, and createFilter turns
 * it back into a new GenericMsgFilter under the same key.
 */
package com.sun.kvem.netmon.gui.dflt;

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

    JTextField contentField = new JTextField();

    /**
     * Stacks the labelled field, spacers and the base class's buttons vertically, fixes the width
     * at 300 while keeping the computed height, then packs and locks the size.
     */
    public MsgFilterDialog(String title) {
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        addToContent(ToolkitResources.getString("NETMON_CONTENT") +":", contentField);

        content.add(Box.createRigidArea(new Dimension(0,5)));
        content.add(createButtonsPanel());
        content.add(Box.createRigidArea(new Dimension(0,5)));
        content.setPreferredSize(new Dimension(300, (int) content.getPreferredSize().getHeight()));

        setContentPane(content);
        pack();
        setResizable(false);
    }

    public void setFilter(Filter filter) {
        // Filters of any other type leave the field unchanged; a missing key shows as empty.
        if (filter instanceof GenericMsgFilter) {
            Properties props = ((GenericMsgFilter)filter).getCriteria().getProperties();
            contentField.setText(props.getProperty("content", ""));
        }
    }

    protected void reset() {
        contentField.setText("");
    }

    protected void createFilter() {
        Properties props = new Properties();
        // An empty field is stored as an empty string, not left out.
        props.setProperty("content", contentField.getText());
        MsgFilterCriteria crit = new MsgFilterCriteria(props);
        filter = new GenericMsgFilter(crit);
    }
}
