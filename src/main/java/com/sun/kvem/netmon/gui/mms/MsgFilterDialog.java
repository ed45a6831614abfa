/*
 * Builds the MMS form of the network monitor's message filter dialog and converts between its
 * input fields and a Properties-based filter. The constructor lays out one labelled row per field
 * and then the buttons panel. setFilter loads an existing GenericMsgFilter's criteria into the
 * fields, reset clears them, and createFilter reads them back into a new MsgFilterCriteria that it
 * stores in the inherited filter field. setFilter and createFilter use the same ten property keys,
 * so a filter that is saved and then reopened shows the same values.
 */
package com.sun.kvem.netmon.gui.mms;

import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.netmon.util.GenericMsgFilter;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/** A dialog for creating MMS message filters. */
public class MsgFilterDialog extends com.sun.kvem.netmon.gui.MsgFilterDialog {
    
    /** The direction field. */
    JComboBox directionField =
            new JComboBox(new String[]
            {
                ToolkitResources.getString("NETMON_ALL"),
                ToolkitResources.getString("NETMON_IN"),
                ToolkitResources.getString("NETMON_OUT"),
            });
    
    /** The from field. */
    JTextField fromField = new JTextField();
    
    /** The to field. */
    JTextField toField = new JTextField();
    
    /** The cc field. */
    JTextField ccField = new JTextField();
    
    /** The bcc field. */
    JTextField bccField = new JTextField();
    
    /** The subject field. */
    JTextField subjectField = new JTextField();
    
    /** The contentID field. */
    JTextField contentIDField = new JTextField();
    
    /** The contentLocation field. */
    JTextField contentLocationField = new JTextField();
    
    /** The mimeType field. */
    JTextField mimeTypeField = new JTextField();
    
    /** The encoding field. */
    JTextField encodingField = new JTextField();
    
    /** Create a new MMS Messages Filter dialog. */
    public MsgFilterDialog() {
        
        /*
         *  Configure the dialog.
         */
        
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        
        // Rows are added from top to bottom in display order, because content uses the vertical
        // BoxLayout set just above; each label is a localized resource string with a colon
        // appended.
        addToContent(ToolkitResources.getString("NETMON_DIRECTION") + ":",
                directionField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.FROM") + ":",
                fromField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.TO") + ":",
                toField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.CC") + ":",
                ccField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.BCC") + ":",
                bccField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.SUBJECT") + ":",
                subjectField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.CONTENT_ID") +
                ":", contentIDField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.CONTENT_LOC") +
                ":", contentLocationField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.MIME_TYPE") + ":",
                mimeTypeField);
        addToContent(ToolkitResources.getString("WMA_CONSOLE.ENCODING") + ":",
                encodingField);
        
        // Five-pixel vertical gaps separate the buttons panel from the last field row and from the
        // bottom edge.
        content.add(Box.createRigidArea(new Dimension(0, 5)));
        content.add(createButtonsPanel());
        content.add(Box.createRigidArea(new Dimension(0, 5)));
        
        // Fixes the width at 300 pixels and keeps the height the layout computed for all rows, so
        // pack sizes the dialog to that and setResizable(false) keeps it there.
        content.setPreferredSize(new Dimension(300,
        (int)content.getPreferredSize().getHeight()));
        
        setContentPane(content);
        pack();
        setResizable(false);
    }
    
    /**
     * Set properties of the MMS Messages filter that should be edited.
     *
     * @param   filter filter
     */
    public void setFilter(Filter filter) {
        // Filters of any other type are ignored, and the fields keep whatever they showed before.
        if (filter instanceof GenericMsgFilter) {
            Properties props =
                    ((GenericMsgFilter)filter).getCriteria().getProperties();
            
            // The direction property holds the combo box index as a decimal string: 0 for all, 1
            // for in and 2 for out; a missing key defaults to 0. A value that is not a number
            // makes parseInt throw, and an index outside -1 to 2 makes setSelectedIndex throw.
            directionField.setSelectedIndex(Integer.parseInt(
                    props.getProperty("direction", "0")));
            // A missing key leaves the matching field empty, which is the same state reset
            // produces.
            fromField.setText(props.getProperty("from", ""));
            toField.setText(props.getProperty("to", ""));
            ccField.setText(props.getProperty("cc", ""));
            bccField.setText(props.getProperty("bcc", ""));
            subjectField.setText(props.getProperty("subject", ""));
            contentIDField.setText(props.getProperty("contentID", ""));
            contentLocationField.setText(props.getProperty("contentLocation", ""));
            mimeTypeField.setText(props.getProperty("mimeType", ""));
            encodingField.setText(props.getProperty("encoding", ""));
        }
    }
    
    /** Reset the MMS Messages Filter Dialog. */
    protected void reset() {
        // Index 0 is the first combo entry, so a reset dialog matches a filter that has no
        // criteria at all.
        directionField.setSelectedIndex(0);
        fromField.setText("");
        toField.setText("");
        ccField.setText("");
        bccField.setText("");
        subjectField.setText("");
        contentIDField.setText("");
        contentLocationField.setText("");
        mimeTypeField.setText("");
        encodingField.setText("");
    }
    
    /** Create MMS Messages filter. */
    protected void createFilter() {
        Properties props = new Properties();
        
        // Every key is written even when its field is empty, so the criteria always hold all ten
        // keys; choosing the third direction entry, for example, stores direction as "2".
        props.setProperty("direction",
                Integer.toString(directionField.getSelectedIndex()));
        props.setProperty("from", fromField.getText());
        props.setProperty("to", toField.getText());
        props.setProperty("cc", ccField.getText());
        props.setProperty("bcc", bccField.getText());
        props.setProperty("subject", subjectField.getText());
        props.setProperty("contentID", contentIDField.getText());
        props.setProperty("contentLocation", contentLocationField.getText());
        props.setProperty("mimeType", mimeTypeField.getText());
        props.setProperty("encoding", encodingField.getText());
        
        MsgFilterCriteria criteria = new MsgFilterCriteria(props);
        // The inherited filter field receives the result and replaces any earlier filter.
        filter = new GenericMsgFilter(criteria);
    }
    
}
