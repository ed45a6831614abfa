/*
 * Shows one captured stream chunk in the network monitor as a hex dump, with two labels above it
 * for the URL and byte count. show binds the viewer to a node and fills every part. nodeUpdated
 * later rereads the same chunk to refresh the dump and size, so show must run first. setProperties
 * chooses the fixed-width font for the hex dump from the monitor's properties.
 */
package com.sun.kvem.netmon.gui.stream;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HexViewPanel;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.stream.StreamChunk;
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
 * Viewer that renders data for a StreamChunk.
 */

public abstract class StreamChunkViewer extends JPanel implements MsgTreeNodeViewer {
    static Class streamChunkViewerClass;
    private static final Debug debug =
        Debug.create(streamChunkViewerClass == null ?
            (streamChunkViewerClass = loadClass("com.sun.kvem.netmon.gui.stream.StreamChunkViewer")) :
            streamChunkViewerClass);    

    protected StreamChunk chunk;
    private JPanel top = null;
    private HexViewPanel hexPanel = null;
    private JLabel sizeLabel = null;
    private JLabel urlLable = null;

    protected Properties props;

    public StreamChunkViewer() {
        super();
        top       = new JPanel();
        hexPanel  = new HexViewPanel();
        sizeLabel = new JLabel();
        urlLable = new JLabel();

        // BorderLayout stretches the north region to the panel width, so only the 40-pixel height
        // matters; it holds the two stacked labels.
        top.setPreferredSize(new Dimension(0, 40));
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(urlLable);
        top.add(sizeLabel);
        setLayout(new BorderLayout());
        add(hexPanel, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
    }

    public JComponent show(MsgTreeNode node) {
        // The node must be a StreamChunk. It is kept so that nodeUpdated can reread its bytes.
        chunk = (StreamChunk)node;
        byte[] data = chunk.getContentBytes();
        hexPanel.show(data);
        sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + data.length);
        urlLable.setText(ToolkitResources.getString("URL") + ": " + chunk.getURL());        
        return this;
    }

    public void nodeUpdated() {
        // Only the hex dump and size change here; the URL label keeps the text set by show.
        byte[] data = chunk.getContentBytes();
        hexPanel.update(data);
        sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + data.length);
    }

    public void setProperties(Properties props) {
        this.props = props;
        try {
            // Keys are read under the kvem.netmon. prefix. Missing keys fall back to Courier New
            // at 12 points.
            PropWrapper w = new PropWrapper(props, "kvem.netmon.");
            String fontName = w.getStr("fixed_font_name", "Courier New");
            int fontSize = w.getInt("fixed_font_size", 12);
            hexPanel.setFixedFont(new Font(fontName, Font.PLAIN, fontSize));
        } catch (Exception e) {
            debug.exception(2, e);
        }
    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
