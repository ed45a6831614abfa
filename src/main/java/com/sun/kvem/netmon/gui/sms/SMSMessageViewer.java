/*
 * Shows one SMS message node as a panel: the URL and start time at the top, a table of header
 * key/value pairs in the centre, and a read-only text area at the bottom. The text area shows the
 * full text of whichever table row is selected. show casts the node, loads its header hashtable
 * into the shared table model and refreshes both labels. The selection listener reads back from
 * that same model, so the bottom text always belongs to the header last loaded. nodeUpdated simply
 * re-runs show on the stored message, so show must have been called first.
 */
package com.sun.kvem.netmon.gui.sms;

import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HashTableModel;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.sms.SMSMessage;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SMSMessageViewer extends JPanel implements MsgTreeNodeViewer {

    private SMSMessage msg;
    /**
     * Two-column model with resource-string titles; the selection listener reads column 0 as the
     * key and column 1 as the value, both cast to String.
     */
    private HashTableModel tableModel =  
      new HashTableModel
        (ToolkitResources.getString("NETMON_KEYS"),
         ToolkitResources.getString("NETMON_VALUES"));
    private JPanel top = new JPanel();
    private JPanel bottom = new JPanel();
    private JTable headerTable = new JTable(tableModel);
    private JScrollPane scrollPane = new JScrollPane(headerTable);
    private JLabel titleLabel = new JLabel();
    private JLabel dateLabel = new JLabel();
    private JTextArea bottomTextArea = new JTextArea();
    private JScrollPane bottomScrollPane = new JScrollPane(bottomTextArea);

    private Properties props;

    public SMSMessageViewer() {
        // Width 0 leaves the width to the parent BorderLayout; a height of 40 holds the two
        // stacked labels.
        top.setPreferredSize(new Dimension(0, 40));
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(titleLabel);
        top.add(dateLabel);
        bottom.setPreferredSize(new Dimension(0, 45));
        bottom.setLayout(new BorderLayout());
        // A fixed 5-pixel gap separates the detail text from the table above it.
        bottom.add(Box.createRigidArea(new Dimension(0, 5)), BorderLayout.NORTH);
        bottom.add(bottomScrollPane, BorderLayout.CENTER);
        bottomTextArea.setEditable(false);
        setLayout(new BorderLayout());   
        add(top, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        // With single selection, the minimum selection index used below is the one selected row.
        headerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        headerTable.getSelectionModel().addListSelectionListener
            (new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        // Events fired while the selection is still changing are skipped, so the
                        // text is set once per final selection.
                        if (e.getValueIsAdjusting())
                            return;
                        ListSelectionModel lsm = 
                            (ListSelectionModel)e.getSource();
                        if (lsm.isSelectionEmpty())
                            bottomTextArea.setText("");
                        else {
                            int selectedRow = lsm.getMinSelectionIndex();
                            String key = (String)tableModel.getValueAt(selectedRow, 0);
                            String value = (String)tableModel.getValueAt(selectedRow, 1);
                            // A row with key K and value V shows as "K: V"; moving the caret to 0
                            // scrolls a long value back to its start.
                            bottomTextArea.setText(key+": "+value);
                            bottomTextArea.setCaretPosition(0);
                        }
                    }
                }
             );
    }

    public JComponent show(MsgTreeNode n) {
        // Any node that is not an SMSMessage fails here with a ClassCastException.
        msg = (SMSMessage)n;
        tableModel.setHash(msg.getHeader().getHashtable());
        titleLabel.setText(ToolkitResources.getString("URL")+": "+msg.getURL());
        // The date pattern comes from resources, so the time text follows the localized format.
        SimpleDateFormat f =
            new SimpleDateFormat(ToolkitResources.getString("NETMON_DATE_FORMAT"));
        String d = f.format(msg.getStartDate());
        dateLabel.setText(ToolkitResources.getString("TIME")+": "+d);       
        return this;
    }

    /**
     * Relies on msg having been set by an earlier show; before that msg is null.
     */
    public void nodeUpdated() {
        show(msg);
    }

    public void setProperties(Properties p) {
        props = p;
    }

}
