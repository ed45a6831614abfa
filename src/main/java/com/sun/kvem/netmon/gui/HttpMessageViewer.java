/*
 * Shows an HTTP message node in three parts: labels at the top give its URL, start line and start
 * time, a two-column table in the middle lists its header keys and values, and a read-only text
 * area sits at the bottom. Selecting a table row copies that header into the text area as key,
 * colon, value, and clearing the selection empties the area. show binds the node and refills the
 * table and labels, and nodeUpdated simply calls show again for the same node, so show must run
 * first.
 */
package com.sun.kvem.netmon.gui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.http.HttpMessage;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DateFormat;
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

/**
 * An HTTP message viewer.
 */
public class HttpMessageViewer
    extends JPanel
    implements MsgTreeNodeViewer {

    // Instance variables

    private HashTableModel tableModel = new HashTableModel(
        ToolkitResources.getString("NETMON_KEYS"), 
        ToolkitResources.getString("NETMON_VALUES"));

    private JPanel top = new JPanel();
    private JPanel bottom = new JPanel();
    private JTable headerTable = new JTable(tableModel);
    private JScrollPane scrollPane = new JScrollPane(headerTable);
    private JLabel titleLabel = new JLabel();
    private JLabel startLineLabel = new JLabel();
    private JLabel dateLabel = new JLabel();
    private JTextArea bottomTextArea = new JTextArea();
    private JScrollPane bottomScrollPane = new JScrollPane(bottomTextArea);

    private HttpMessage msg;
    private Properties props;

    /**
     * Constructor
     */
    public HttpMessageViewer() {

	// A 60-pixel height leaves room for the three stacked labels, and the NORTH slot stretches the
	// width.
	top.setPreferredSize(new Dimension(0, 60));
	top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
	top.add(titleLabel);
	top.add(startLineLabel);
	top.add(dateLabel);
	                                                                                
	// The 45-pixel bottom strip holds a 5-pixel spacer above the scrolling header text area.
	bottom. setPreferredSize(new Dimension(0, 45));
	bottom.setLayout(new BorderLayout());
	bottom.add(Box.createRigidArea(new Dimension(0,5)), BorderLayout.NORTH);
	bottom.add(bottomScrollPane, BorderLayout.CENTER);
	bottomTextArea.setEditable(false);

	setLayout(new BorderLayout());
	add(top, BorderLayout.NORTH);
	add(scrollPane, BorderLayout.CENTER);                                       
	add(bottom, BorderLayout.SOUTH);
                                                                                
	// Single selection makes getMinSelectionIndex in the listener the one chosen row.
	headerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	headerTable.getSelectionModel().addListSelectionListener(
	    new ListSelectionListener() {
		    public void valueChanged(ListSelectionEvent e) {
			// Ignores the events fired while a selection is still changing, so the text updates
			// once the selection settles.
			if (e.getValueIsAdjusting()) return;
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			if (lsm.isSelectionEmpty()) {
			    bottomTextArea.setText("");
			} else {
			    int selectedRow = lsm.getMinSelectionIndex();

			    // Column 0 holds the header key and column 1 its value, both cast to String, so a
			    // row with Accept and text/html renders as Accept: text/html.
			    String key = (String) tableModel.getValueAt(selectedRow, 0);
			    String value = (String) tableModel.getValueAt(selectedRow, 1);
                        
			    StringBuffer buf = new StringBuffer();
			    buf.append(key);
			    buf.append(": ");
			    buf.append(value);
                        
			    bottomTextArea.setText(buf.toString());
			}
		    }
		});
    }

    //Implements MsgTreeNodeViewer
    public JComponent show(MsgTreeNode node) {

	msg = (HttpMessage) node;

	// Replaces the table contents with the header's hashtable, which also changes what the
	// selection listener reads for each row index.
	tableModel.setHash(msg.getHeader().getHeaderHashtable());

	titleLabel.setText(ToolkitResources.getString("NETMON_URL") + ": " + msg.getURL());
	startLineLabel.setText(ToolkitResources.getString("NETMON_STATUS_LINE") + ": " + msg.getHeader().getStartLine());

	// The date pattern comes from the resource bundle, and a new formatter is built on every call.
	DateFormat ds = (new SimpleDateFormat
		     (ToolkitResources.getString("NETMON_DATE_FORMAT")));  

	dateLabel.setText(ToolkitResources.getString("NETMON_TIME") +": "+ ds.format(msg.getStartDate()) );
    
	return this;
    }

    public void nodeUpdated() {

	// Redoes the whole display, so the table reloads and the labels are recomputed from the node's
	// current header, URL and start date.
	show(msg);

    }
	
    public void setProperties(Properties props) {
	this.props = props;
    }

    // Debug support
    private static final Debug debug = Debug.create(HttpMessageViewer.defaultViewerClass == null ? 
				   (HttpMessageViewer.defaultViewerClass = classForName("com.sun.kvem.netmon.gui.DefaultViewer")) : 
				   HttpMessageViewer.defaultViewerClass);


    static Class defaultViewerClass;
    
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so the lookup can run inside the static
     * debug field initializer.
     */
    static Class classForName(String cls) {
	try {return Class.forName(cls);} 
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
