/*
 * Displays the data bytes of an HTTP chunk node as a hex dump, with the chunk's URL and size in
 * two labels stacked above it. show binds the viewer to a chunk and fills every part, and
 * nodeUpdated re-reads the bytes of that same chunk, so show must run first. setProperties picks
 * the hex panel's fixed font from the viewer properties.
 */
package com.sun.kvem.netmon.gui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.http.HttpChunk;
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
 * <code>MsgTreeNodeViewer</code> for the chunks of an HTTP
 * communication.
 */
public class HttpChunkViewer 
    extends JPanel
    implements MsgTreeNodeViewer {

    private JPanel top = new JPanel();
    private JLabel sizeLabel = new JLabel();
    private JLabel urlLabel = new JLabel();
    private HexViewPanel hexPanel = new HexViewPanel();
    private HttpChunk chunk;
    private Properties props;

    /**
     * Constructor.
     */
    public HttpChunkViewer() {

	// The NORTH slot stretches the width, so only the 40-pixel height, enough for the two stacked
	// labels, takes effect.
	top.setPreferredSize(new Dimension(0, 40));
	top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
	top.add(urlLabel);
	top.add(sizeLabel);

	setLayout(new BorderLayout());
	add(hexPanel, BorderLayout.CENTER);
	add(top, BorderLayout.NORTH);

    }

    //Implements MsgTreeNodeViewer
    public JComponent show(MsgTreeNode node) {

	// Throws ClassCastException if the node is not an HttpChunk.
	chunk = (HttpChunk) node;

	hexPanel.show(chunk.getDataBytes());

	// On first display the size comes from getDataSize, while nodeUpdated shows the length of the
	// freshly read byte array.
	sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + chunk.getDataSize());
	urlLabel.setText(ToolkitResources.getString("NETMON_URL") + ": " + chunk.getURL());

	return this;
    }

    public void nodeUpdated() {
	byte[] b = chunk.getDataBytes();
	// Only the hex view and the size label change here, and the URL label keeps the text set by
	// show.
	hexPanel.update(b);
	sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + b.length);
    }
	
    public void setProperties(Properties props) {
	this.props = props;
	// Any failure while reading the properties or building the font is logged at level 2, and the
	// hex panel keeps its current font.
	try {
	    PropWrapper wrapper = new PropWrapper(props, "kvem.netmon.");
	    // Courier New and 12 are the fallback values given to the wrapper for keys under the
	    // kvem.netmon. prefix.
	    String fName = wrapper.getStr("fixed_font_name", "Courier New");
	    int fSize = wrapper.getInt("fixed_font_size", 12);
	    hexPanel.setFixedFont( new Font(fName, Font.PLAIN, fSize) );
	} catch (Exception theEx) {
	    debug.exception(2,theEx);
	}
    }

    // Debug support
    private static final Debug debug = Debug.create(HttpChunkViewer.httpChunkViewerClass == null ? 
				   (HttpChunkViewer.httpChunkViewerClass = classForName("com.sun.kvem.netmon.gui.HttpChunkViewer")) : 
				   HttpChunkViewer.httpChunkViewerClass);
    
    /**
     * Holds the class that the debug field's initializer resolves through classForName.
     */
    static Class httpChunkViewerClass;
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so the call can sit in a static
     * initializer without a checked exception.
     */
    static Class classForName(String cls) {
	try {return Class.forName(cls);} 
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
