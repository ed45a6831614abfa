/*
 * Shows an MMS message: two labels at the top for its URL and start time, a key/value table of
 * header fields in the middle, and a read-only area at the bottom that repeats the selected row as
 * "key: value". Each show call empties and refills the table. Message type, transaction ID,
 * version, From and Content-Type are always added, while the other rows appear only when their
 * header value is present and usable. nodeUpdated runs show again on the stored message, so show
 * must have been called at least once before it.
 */
package com.sun.kvem.netmon.gui.mms;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.mms.MMSHeader;
import com.sun.kvem.netmon.mms.MMSMessage;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import javax.swing.table.DefaultTableModel;

/**
 * <code>MMSMessageViewer</code> is a GUI component that shows information
 * about an <code>MMSMessage</code> instance.
 *
 */
public class MMSMessageViewer extends JPanel implements MsgTreeNodeViewer{

    private static final Debug debug = Debug.create(MMSMessageViewer.class);

    /**
     * The message from the last show call, which nodeUpdated reuses.
     */
    private MMSMessage msg;

    private JPanel top=new JPanel();
    private JPanel bottom=new JPanel();
    private JTable headerTable=new JTable();
    /**
     * JTable's default model is a DefaultTableModel, so the cast succeeds and rows can be added
     * and removed directly.
     */
    private DefaultTableModel tableModel=(DefaultTableModel)headerTable.getModel();
    private JScrollPane scrollPane=new JScrollPane(headerTable);

    private JLabel titleLabel=new JLabel();
    private JLabel dateLabel=new JLabel();

    private JTextArea bottomTextArea=new JTextArea();
    private JScrollPane bottomScrollPane=new JScrollPane(bottomTextArea);

    private Properties props;

    /**
     * One formatter is built from the resource pattern and shared by all instances; it formats the
     * start time, delivery time and send time.
     */
    private static SimpleDateFormat dateFormatter=new SimpleDateFormat(ToolkitResources.getString("NETMON_DATE_FORMAT"));
    /**
     * Constructs an instance of <code>MMSMessageViewer</code>.
     */
    public MMSMessageViewer() {
	// Forty pixels is enough height for the two stacked labels; the bottom panel gets 45 pixels
	// plus a 5-pixel gap above its text area.
	top.setPreferredSize(new Dimension(0, 40));
	top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
  	top.add(titleLabel);
  	top.add(dateLabel);

	bottom.setPreferredSize(new Dimension(0, 45));
	bottom.setLayout(new BorderLayout());
  	bottom.add(Box.createRigidArea(new Dimension(0, 5)), BorderLayout.NORTH);
	bottom.add(bottomScrollPane, BorderLayout.CENTER);

	bottomTextArea.setEditable(false);

  	setLayout(new BorderLayout());
  	add(top, BorderLayout.NORTH);
  	add(scrollPane, BorderLayout.CENTER);
    	add(bottom, BorderLayout.SOUTH);

  	headerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  	headerTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
	    public void valueChanged(ListSelectionEvent event) {

		// print the key and value of the selected row
		if (event.getValueIsAdjusting()) {
		    // The mouse button has not yet been released
		    return;
		}
		ListSelectionModel lsm = (ListSelectionModel)event.getSource();
		if (lsm.isSelectionEmpty()) {
		    bottomTextArea.setText("");
		}
		else {
		    int selectedRow = lsm.getMinSelectionIndex();
		    String left = (String)tableModel.getValueAt(selectedRow, 0);
		    String right= (String)tableModel.getValueAt(selectedRow, 1);
		    // For example, selecting the Subject row shows "Subject: " followed by the subject
		    // text; the caret reset scrolls the area back to the start.
		    bottomTextArea.setText(left + ": " + right);
		    bottomTextArea.setCaretPosition(0);
		}
	    }
	});

  	// Two columns, with localized headers for key and value.
  	tableModel.setColumnCount(2);
  	tableModel.setColumnIdentifiers(new Object[]{
                                            ToolkitResources.getString("NETMON_KEYS"),
                                            ToolkitResources.getString("NETMON_VALUES")
                                        });
    }

    /**
     *  Displays the information associated with an
     *  <code>MMSMessage</code> object in this viewer.
     *
     *  @param node the <code>MMSMessage</code> object to be displayed
     *
     *  @return this viewer
     */
    public JComponent show(MsgTreeNode node) {
    	this.msg=(MMSMessage)node;

    	MMSHeader header = msg.getHeader();

    	// Display info on the top panel
    	titleLabel.setText(ToolkitResources.getString("URL")+": "+msg.getURL());
        // The message start date is shown using the shared formatter.
        String str=dateFormatter.format(msg.getStartDate());
        dateLabel.setText(ToolkitResources.getString("TIME")+": "+str);

    	// Display info in the header table
    	
    	while(tableModel.getRowCount()>0)
    	    tableModel.removeRow(0);

        // The table was emptied just above, so repeated calls never duplicate rows; these three
        // rows are added even when a getter returns null.
        tableModel.addRow(new Object[]{"X-Mms-Message-Type", header.getMessageType()});
        tableModel.addRow(new Object[]{"X-Mms-Transaction-ID", header.getTransactionID()});
        tableModel.addRow(new Object[]{"X-Mms-MMS-Version", header.getMMSVersion()});

        String value = header.getDeliveryDate();
        if (value!=null) {
            try {
                // The delivery value is read as milliseconds since the epoch, so "0" is shown as
                // the epoch instant itself.
                Date dt = new Date(Long.parseLong(value));
                str = dateFormatter.format(dt);
                tableModel.addRow(new Object[]{"X-Mms-Delivery-Time", str});
            }
            catch (NumberFormatException e) {
                // Non-numeric delivery text is logged at level 3 and that row is skipped; the rest
                // of the table is still filled.
                debug.exception(3, e);
            }
        }

	value = header.getPriority();
        if (value != null) {
            tableModel.addRow(new Object[]{"X-Mms-Priority", value});
        }

	// User fields are not displayed

        tableModel.addRow(new Object[]{"From", header.getFrom()});

        // Fill "To" field with <recipient-list> if set
	value = header.getTo();
        if (value != null) {
            tableModel.addRow(new Object[]{"To", value});
        }

	value = header.getCC();
        if (value != null) {
            tableModel.addRow(new Object[]{"Cc", value});
        }

	value = header.getBCC();
        if (value != null) {
            tableModel.addRow(new Object[]{"Bcc", value});
        }

	long ll = header.getSendTime();
        // A send time of 0 counts as absent; any other value is formatted as epoch milliseconds.
        if( ll != 0 ) {
            tableModel.addRow(new Object[]{"Date", dateFormatter.format(new Date(ll))});
        }

	value = header.getSubject();
        if( value != null) {
            tableModel.addRow(new Object[]{"Subject", value});
        }

	// Message-ID and Message-Class fields are not displayed
	tableModel.addRow(new Object[]{"Content-Type", header.getContentType()});

	// DefaultTableModel reports Object for every column, so clearing the editor for that class
	// leaves cells with no editor and the table read-only.
	headerTable.setDefaultEditor(headerTable.getColumnClass(0), null);
	headerTable.setDefaultEditor(headerTable.getColumnClass(1), null);

	return this;
    }

    public void nodeUpdated() {
	// This relies on show having already set msg; otherwise reading the header fails on null.
	show(msg);
    }

    public void setProperties(Properties props) {
	this.props=props;
    }
}
