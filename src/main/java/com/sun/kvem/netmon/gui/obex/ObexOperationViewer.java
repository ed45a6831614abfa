/*
 * Shows one OBEX operation as a bold title followed by two header tables, with the headers sent
 * above the headers received. show loads a new operation's title and both header lists only when
 * the node differs from the last one shown. nodeUpdated revalidates both tables for in-place
 * changes, and setProperties sets the title font. Callers get the HorizontalScroller that wraps
 * this panel.
 */
package com.sun.kvem.netmon.gui.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HorizontalScroller;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.obex.ObexOperation;
import com.sun.kvem.util.PropWrapper;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Displays an OBEX Operation. */
public class ObexOperationViewer extends JPanel
    implements MsgTreeNodeViewer {

    /** Debugging. */
    private final static Debug debug =
	Debug.create(ObexOperationViewer.class);

    /** Properties. */
    protected Properties props;

    /** The title. */
    private JLabel title;

    /** The sent headers. */
    private JLabel sentHeadLabel;

    /** The received headers. */
    private JLabel recvHeadLabel;

    /** The sent header list. */
    private ObexHeadersTable sentHeaders;

    /** The received header list. */
    private ObexHeadersTable recvHeaders;

    /** The previous elt. */
    private ObexOperation prevOperation;

    /** Components. */
    private Vector components;

    /** The top-level panel. */
    private HorizontalScroller top = new HorizontalScroller(this);

    /** Create a new viewer. */
    public ObexOperationViewer() {
	title = new JLabel("   ");
	recvHeadLabel = new ResourceLabel("NETMON_OBEX_RECEIVED_HEADERS");
	sentHeadLabel = new ResourceLabel("NETMON_OBEX_SENT_HEADERS");
	sentHeaders = new ObexHeadersTable();
	recvHeaders = new ObexHeadersTable();

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	// An unbounded maximum width with the preferred height lets each label stretch across the
	// vertical BoxLayout without growing taller.
	title.setMaximumSize(new Dimension(Integer.MAX_VALUE,
	    title.getPreferredSize().height));
	title.setAlignmentX(JLabel.CENTER_ALIGNMENT);
	recvHeadLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
	    recvHeadLabel.getPreferredSize().height));
	recvHeadLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
	sentHeadLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
	    sentHeadLabel.getPreferredSize().height));
	sentHeadLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

	// The order of the add calls fixes the order on screen: the title, then the sent headers, then
	// the received headers. Each table comes after its label and its own column header, which must
	// be added separately because the tables are not inside a JScrollPane.
	add(title);
	add(sentHeadLabel);
	add(sentHeaders.getTableHeader());
	add(sentHeaders);
	add(recvHeadLabel);
	add(recvHeaders.getTableHeader());
	add(recvHeaders);
    }

    /**
     * Display the data for an element.
     *
     * @param node node
     */
    public JComponent show(MsgTreeNode node) {
	// The node must be an ObexOperation; any other type causes a ClassCastException.
	ObexOperation dm = (ObexOperation) node;
	// Both tables are repointed together with the title, so all three always describe the same
	// operation.
	if (dm != prevOperation) {
	    title.setText(ToolkitResources.format("NETMON_OBEX_OPERATION_TITLE", dm.getTitle()));
	    sentHeaders.setHeaders(dm.getSentHeaders());
	    recvHeaders.setHeaders(dm.getRecvHeaders());
	}
	prevOperation = dm;
	return top;
    }

    /** Force display of the current items.  Used to refresh display */
    public void nodeUpdated() {
	// Both tables are revalidated because either header list may have changed since it was set.
	sentHeaders.revalidate();
	recvHeaders.revalidate();
    }

    /**
     * Set properties.
     *
     * @param props properties
     */
    public void setProperties(Properties props) {
	this.props = props;
	try {
	    // Font settings come from the monitor properties under the kvem.netmon. prefix, with the
	    // second argument of each getter as its default.
	    PropWrapper pw = new PropWrapper(props, "kvem.netmon.");
	    String fixedFontName = pw.getStr("fixed_font_name", "Courier New");
	    String variableFontName = pw.getStr("variable_font_name", "Arial");
	    int fixedFontSize = pw.getInt("fixed_font_size", 12);
	    int variableFontSize = pw.getInt("variable_font_size", 14);
	    // The title is bold and one point above the variable font size, 15 with the default of 14.
	    title.setFont(new Font(variableFontName, Font.BOLD,
		variableFontSize + 1));
	} catch (Exception ex) {
	    // Any failure is logged at debug level 2, and the title keeps its previous font.
	    debug.exception(2, ex);
	}
    }

}
