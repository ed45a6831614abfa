package com.sun.kvem.netmon.gui.obex;

import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.netmon.util.GenericMsgFilter;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JTextField;

/** A dialog for creating OBEX messages filters. */
public class MsgFilterDialog extends com.sun.kvem.netmon.gui.MsgFilterDialog {

    /** The URL field. */
    JTextField URLField = new JTextField();

    /** The headers content field. */
    JTextField headersContentField = new JTextField();

    /** Create a new OBEX Messages Filter dialog. */
    public MsgFilterDialog() {

        /*
         *  Configure the dialog.
         */

        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // Two rows, URL above headers content.
        addToContent(ToolkitResources.getString("URL") + ":", URLField);
        addToContent(ToolkitResources.
                getString("NETMON_OBEX_HEADERS_CONTENT") + ":",
                headersContentField);

        content.add(Box.createRigidArea(new Dimension(0, 5)));
        content.add(createButtonsPanel());
        content.add(Box.createRigidArea(new Dimension(0, 5)));

        // Width fixed at 300, with the height taken from the layout after both rows and the
        // buttons are added.
        content.setPreferredSize(new Dimension(300,
                    (int)content.getPreferredSize().getHeight()));

        setContentPane(content);
        pack();
        setResizable(false);
    }

    /**
     * Set properties of the OBEX Messages filter that should be edited.
     *
     * @param   filter filter
     */
    public void setFilter(Filter filter) {
        if (filter instanceof GenericMsgFilter) {
            Properties props =
                    ((GenericMsgFilter)filter).getCriteria().getProperties();
            // These keys must match createFilter. The headers content field uses the key
            // "content", not its field name.
            URLField.setText(props.getProperty("URL", ""));
            headersContentField.setText(props.getProperty("content", ""));
        }
    }

    /** Reset the OBEX Messages Filter Dialog. */
    protected void reset() {
        // Clears both fields, the same state setFilter gives when the keys are missing.
        URLField.setText("");
        headersContentField.setText("");
    }

    /** Create OBEX Messages filter. */
    protected void createFilter() {
        Properties props = new Properties();

        props.setProperty("URL", URLField.getText());
        // Stored under "content", the key setFilter reads back.
        props.setProperty("content", headersContentField.getText());

        MsgFilterCriteria criteria = new MsgFilterCriteria(props);
        filter = new GenericMsgFilter(criteria);
    }

}
