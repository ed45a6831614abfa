/*
 * Displays the content bytes of an HTTP body node as a hex dump, with the node's URL and byte
 * count in two labels stacked above it. show binds the viewer to a node and fills every part, and
 * nodeUpdated then re-reads the bytes of that same node, so show must run first. setProperties
 * picks the fixed font of the hex panel from the viewer properties.
 */
package com.sun.kvem.netmon.gui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.http.HttpBody;
import com.sun.kvem.util.PropWrapper;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <code>MsgTreeNodeViewer</code> for the body of an HTTP communication.
 */
public class HttpBodyViewer 
    extends JPanel
    implements MsgTreeNodeViewer {

    private JPanel top = new JPanel();

    private HexViewPanel hexPanel = new HexViewPanel();
    private JLabel sizeLabel = new JLabel();
    private JLabel urlLable = new JLabel();
    private HttpBody body;
    private Properties props;

    // Debug support
    private static final Debug debug = Debug.create(HttpBodyViewer.httpBodyViewerClass == null ? 
				   (HttpBodyViewer.httpBodyViewerClass = classForName("com.sun.kvem.netmon.gui.HttpBodyViewer")) : 
				   HttpBodyViewer.httpBodyViewerClass);

    /**
     * Constructor.
     */
    public HttpBodyViewer() {

	// The NORTH slot of the BorderLayout stretches the width, so only the 40-pixel height takes
	// effect, which leaves room for the two stacked labels.
	top.setPreferredSize(new Dimension(0,40));
	top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
	top.add(urlLable);
	top.add(sizeLabel);

	setLayout(new BorderLayout());
	add(hexPanel, BorderLayout.CENTER);
	add(top, BorderLayout.NORTH);

    }

    //Implements MsgTreeNodeViewer
    public JComponent show(MsgTreeNode node) {

	// Throws ClassCastException if the node is not an HttpBody.
	body = (HttpBody) node;

	byte[] b = body.getContentBytes();

	hexPanel.show(b);
	// The size is the length of the content array, so 512 bytes shows the resource text, a space
	// and 512.
	sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + b.length);
	urlLable.setText(ToolkitResources.getString("NETMON_URL") + ": " + body.getURL());

	return this;
    }

    public void nodeUpdated() {
	byte[] b = body.getContentBytes();
	// The URL label keeps the text set by show, and only the bytes and the size are refreshed.
	hexPanel.update(b);
	sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + b.length);
    }
	
    public void setProperties(Properties props) {
	this.props = props;
	// Any failure while reading the properties or building the font is logged at level 2 and
	// leaves the current hex font in place.
	try {
	    PropWrapper wrapper = new PropWrapper(props, "kvem.netmon.");
	    // Courier New and 12 are the fallback values handed to the wrapper for the two keys under
	    // the kvem.netmon. prefix.
	    String fName = wrapper.getStr("fixed_font_name", "Courier New");
	    int fSize = wrapper.getInt("fixed_font_size", 12);
	    hexPanel.setFixedFont( new Font(fName, Font.PLAIN, fSize) );
	} catch (Exception theEx) {
	    debug.exception(2,theEx);
	}
    }

    // Debug support
    static Class httpBodyViewerClass;
    
    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError so the lookup can be used
     * inside the static field initializer.
     */
    static Class classForName(String cls) {
	try {return Class.forName(cls);} 
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
