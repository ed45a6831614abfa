/*
 * Shows one OBEX packet: a title, a table of its headers, one extra table for each header that
 * supplies its own component, and a hex dump of the body. show rebuilds these parts only when it
 * is given a different packet than last time. It chooses between the normal layout and a raw-dump
 * layout for packets marked bad. setProperties applies the title font and the fixed-width font
 * used by the hex panel, and callers get the HorizontalScroller that wraps this panel.
 */
package com.sun.kvem.netmon.gui.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HexViewPanel;
import com.sun.kvem.netmon.gui.HorizontalScroller;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.obex.ObexHeader;
import com.sun.kvem.netmon.obex.ObexPacket;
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
import javax.swing.JTable;

/** Displays an OBEX Packet. */
public final class ObexPacketViewer extends JPanel
    implements MsgTreeNodeViewer {

    /** Debugging. */
    private final static Debug debug =
	Debug.create(ObexPacketViewer.class);

    /** Properties. */
    protected Properties props;

    /** The title. */
    private JLabel title;

    /** The headers label. */
    private JLabel headLabel;

    /** The list of headers. */
    private ObexHeadersTable headers;

    /** The data label. */
    private JLabel dataLabel;

    /** Extra information for headers. */
    private JPanel extraInfo;

    /** The data viewer. */
    private HexViewPanel dataHexPanel = new HexViewPanel();

    /** The previous elt. */
    private ObexPacket prevPacket;

    /** Components. */
    private Vector components;

    /** The top-level panel. */
    private HorizontalScroller top = new HorizontalScroller(this);

    /** The header of the headers table. */
    private JComponent headersTableHeader;

    /** Create a new viewer. */
    public ObexPacketViewer() {
	title = new JLabel("   ");
	headLabel = new ResourceLabel("NETMON_OBEX_HEADERS");
	headers = new ObexHeadersTable();
	// The column header is kept in a field because show toggles its visibility together with the
	// table's; the table is not inside a JScrollPane, so the header must be added as its own
	// component.
	headersTableHeader = headers.getTableHeader();

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	// Three spaces give the label a non-zero preferred height for the maximum size set below; show
	// fills in the real text later.
	dataLabel = new JLabel("   ");

	title.setMaximumSize(new Dimension(Integer.MAX_VALUE,
					   title.getPreferredSize().height));
	title.setAlignmentX(JLabel.CENTER_ALIGNMENT);
	headLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
						headLabel.getPreferredSize().height));
	headLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
	dataLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
						dataLabel.getPreferredSize().height));
	dataLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

	// extraInfo stacks the tables that belong to particular headers vertically, and it is emptied
	// and refilled for every new packet.
	extraInfo = new JPanel();
	extraInfo.setLayout(new BoxLayout(extraInfo, BoxLayout.Y_AXIS));
	extraInfo.setBorder(null);

	dataHexPanel = new HexViewPanel();

	add(title);
	add(headLabel);
	add(headersTableHeader);
	add(headers);
	add(extraInfo);
	add(dataLabel);
	add(dataHexPanel);
    }

    /**
     * Display the data for an element.
     *
     * @param node node
     */
    public JComponent show(MsgTreeNode node) {
	// The node must be an ObexPacket; any other type causes a ClassCastException.
	ObexPacket dm = (ObexPacket) node;
	if (dm != prevPacket) {
	    if (!dm.isBad()) {
		// The title format gets three arguments: the packet title, "Final, " when the final bit is
		// set or an empty string when it is not, and the length as a decimal string. A final
		// packet of length 20, for example, passes "Final, " and "20".
		title.setText(ToolkitResources.format("NETMON_OBEX_PACKET_TITLE",
		    new Object[] { dm.getTitle(), (dm.getFinalBit() ? "Final, " : ""), Integer.toString(dm.getLength()) }));

		Vector h = dm.getHeaders();
		// When there are no headers, the table and its column header are hidden and the label
		// switches to the no-headers text.
		if (h.size() > 0) {
		    headLabel.setText("NETMON_OBEX_HEADERS");
		    headersTableHeader.setVisible(true);
		    headers.setHeaders(h);
		    headers.setVisible(true);
		} else {
		    headLabel.setText("NETMON_OBEX_NO_HEADERS");
		    headersTableHeader.setVisible(false);
		    headers.setVisible(false);
		}

		// Clearing first stops tables from the previous packet from building up.
		extraInfo.removeAll();

		for (int i = 0; i < h.size(); i ++) {
		    ObexHeader head = (ObexHeader)h.elementAt(i);
		    JTable comp = head.getComponent();
		    // Headers without a component of their own appear only in the main table.
		    if (comp == null) {
			continue;
		    }

		    String uuidLabel = head.getLabelName();

		    JLabel label = new JLabel(uuidLabel);
		    label.setMaximumSize(new Dimension(Integer.MAX_VALUE,
			label.getPreferredSize().height));
		    label.setAlignmentX(JLabel.CENTER_ALIGNMENT);

		    // Each extra table gets its own label and column header above it, and the header is
		    // added separately for the same reason as for the main table.
		    extraInfo.add(label);
		    extraInfo.add(comp.getTableHeader());
		    extraInfo.add(comp);
		}

		byte[] data = dm.getBody();
		// A null body hides both the data label and the hex panel. Otherwise the label shows the
		// body size, for example "12" for a 12-byte body, and the hex panel shows the bytes.
		if (data == null) {
		    dataHexPanel.setVisible(false);
		    dataLabel.setVisible(false);
		} else {
		    dataHexPanel.setVisible(true);
		    dataLabel.setVisible(true);
		    dataLabel.setText(ToolkitResources.format(
		        "NETMON_OBEX_DATA_SECTION", Integer.toString(data.length)));
		    dataHexPanel.show(data);
		}
	    } else {
		// A bad packet gets the corrupted-packet title with the same three arguments. All header
		// views are hidden or cleared, and the whole packet data goes to the hex panel without the
		// data label.
		title.setText(ToolkitResources.format("NETMON_OBEX_PACKET_CORRUPTED",
		    new Object[] { dm.getTitle(), (dm.getFinalBit() ? "Final, " : ""), Integer.toString(dm.getLength()) }));
		headLabel.setText("NETMON_OBEX_RAW_PACKET");
		headersTableHeader.setVisible(false);
		headers.setVisible(false);
		extraInfo.removeAll();
		dataLabel.setVisible(false);
		dataHexPanel.setVisible(true);
		dataHexPanel.show(dm.getData());
	    }
	}
	// The packet is recorded even when nothing changed, so the next call compares against it.
	prevPacket = dm;
	return top;
    }

    /** Force display of the current items.  Used to refresh display */
    public void nodeUpdated() {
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
	    title.setFont(new Font(variableFontName, Font.BOLD,
				   variableFontSize + 1));
	    // The hex panel uses the plain fixed-width font at the fixed size, which is Courier New 12
	    // by default.
	    dataHexPanel.setFixedFont(new Font(fixedFontName, Font.PLAIN,
					       fixedFontSize));
	} catch (Exception ex) {
	    // Any failure is logged at debug level 2, and a font already set before the failure stays
	    // in place.
	    debug.exception(2, ex);
	}
    }

}
