/*
 * Shows one OBEX connection in the network monitor as a bold title above a table of its
 * operations. show swaps in a new connection only when it differs from the last one shown.
 * nodeUpdated revalidates the table when the same connection changes in place, and setProperties
 * sets the title font from the monitor's settings. Callers receive the HorizontalScroller that
 * wraps this panel, not the panel itself.
 */
package com.sun.kvem.netmon.gui.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HorizontalScroller;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.obex.ObexConnection;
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

/** Displays an OBEX Connection. */
public final class ObexConnectionViewer extends JPanel
    implements MsgTreeNodeViewer {

    /** Debugging. */
    private final static Debug debug =
	Debug.create(ObexConnectionViewer.class);

    /** Properties. */
    protected Properties props;

    /** The title. */
    private JLabel title;

    /** The operations label. */
    private JLabel operationsLabel;

    /** The operations table. */
    private ObexOperationsTable operations;

    /** The previous elt. */
    private ObexConnection prevConnection;

    /** Components. */
    private Vector components;

    /** The top-level panel. */
    private HorizontalScroller top = new HorizontalScroller(this);

    /** Create a new viewer. */
    public ObexConnectionViewer() {
	title = new JLabel("   ");
	operationsLabel = new ResourceLabel("NETMON_OBEX_OPERATIONS");
	operations = new ObexOperationsTable();

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	// A maximum width of Integer.MAX_VALUE with the preferred height lets the vertical BoxLayout
	// stretch the label across the panel without giving it extra height, and centre alignment
	// keeps the text centred.
	title.setMaximumSize(new Dimension(Integer.MAX_VALUE,
					   title.getPreferredSize().height));
	title.setAlignmentX(JLabel.CENTER_ALIGNMENT);
	operationsLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
						     operationsLabel.getPreferredSize().height));
	operationsLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

	add(title);
	add(operationsLabel);
	// The table is not inside a JScrollPane, so its column header has to be added as a separate
	// component to be visible.
	add(operations.getTableHeader());
	add(operations);
    }

    /**
     * Display the data for an element.
     *
     * @param elt elt
     */
    public JComponent show(MsgTreeNode elt) {
	// The node must be an ObexConnection; any other type causes a ClassCastException.
	ObexConnection connection = (ObexConnection) elt;
	// Comparison is by identity, so reselecting the same connection skips reformatting the title
	// and resetting the table.
	if (connection != prevConnection) {
	    title.
		setText(ToolkitResources.
			format("NETMON_OBEX_CONNECTION_TITLE",
			       connection.getTitle()));
	    operations.setOperations(connection.getOperations());
	}
	prevConnection = connection;
	return top;
    }

    /** Force display of the current items.  Used to refresh display */
    public void nodeUpdated() {
	// Revalidation lets the table lay out again when the Vector it reads from has changed.
	operations.revalidate();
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
	    // The title is bold and one point larger than the variable font size, which gives 15 with
	    // the default of 14.
	    title.setFont(new Font(variableFontName, Font.BOLD,
				   variableFontSize + 1));
	} catch (Exception ex) {
	    // Any failure is logged at debug level 2, and the title keeps its previous font.
	    debug.exception(2, ex);
	}
    }

}
