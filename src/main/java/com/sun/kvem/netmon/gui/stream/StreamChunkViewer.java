/*
 * Base panel for one stream chunk, showing the URL and byte-count labels above a hex dump of the
 * chunk's content. show binds the node, fills the hex view and the labels, then passes the same
 * bytes to the showExtraData hook for subclasses. nodeUpdated refreshes only the hex view and the
 * size for the chunk already bound, so show must come first. The doNotAddHexPanel flag lets a
 * subclass drop the hex view from the layout and from every refresh.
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

public abstract class StreamChunkViewer extends JPanel implements MsgTreeNodeViewer {
    
    private static final Debug debug = Debug.create(StreamChunkViewer.class);

    private JPanel top = new JPanel();
    private HexViewPanel hexPanel = new HexViewPanel();
    private JLabel sizeLabel = new JLabel();
    private JLabel urlLable = new JLabel();

    protected StreamChunk chunk;
    protected Properties props;
    
    /**
     * Read by init, show and nodeUpdated; when true, the hex panel is never laid out or fed data.
     */
    protected boolean doNotAddHexPanel = false;
    
    public StreamChunkViewer(){
        init();
    }
    
    /**
     * Because this is protected, a subclass built with the int constructor can call it itself once
     * doNotAddHexPanel is set.
     */
    protected void init(){
        top.setPreferredSize (new Dimension(0, 40));
        top.setLayout (new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(urlLable);
        top.add(sizeLabel);
        setLayout(new BorderLayout());   
        add(top, BorderLayout.NORTH);
        if(!doNotAddHexPanel){
            add(hexPanel, BorderLayout.CENTER);
        }
    }

    // Skips init() so that a subclass can set up its own layout first.
    public StreamChunkViewer(int dummy){
    }

    /**
     * Hook called at the end of show with the chunk's content bytes; the default does nothing.
     */
    protected void showExtraData(byte[] rawData) {
    }
    
    public JComponent show (MsgTreeNode n){
    	chunk = (StreamChunk)n;
    	byte[] rawData = chunk.getContentBytes();
    	if(!doNotAddHexPanel){
    	    hexPanel.show(rawData);
    	}
    	sizeLabel.setText (ToolkitResources.getString("NETMON_SIZE") + " " + rawData.length);
    	urlLable.setText (ToolkitResources.getString("URL") + ": " + chunk.getURL());
    	showExtraData(rawData);
        return this;
    }

    /**
     * Updates the existing hex view in place instead of re-running show, so the URL label and
     * showExtraData are not refreshed.
     */
    public void nodeUpdated(){
        byte[] rawData = chunk.getContentBytes();
        if(!doNotAddHexPanel){
            hexPanel.update(rawData);
        }
        sizeLabel.setText (ToolkitResources.getString("NETMON_SIZE") + " " + rawData.length);
    }

    public void setProperties (Properties p){
        props = p;
        try {
            // Keys are read under the prefix "kvem.netmon.", e.g. "kvem.netmon.fixed_font_size",
            // with defaults of Courier New at size 12. Any exception is logged at level 2 and
            // leaves the font unchanged.
            PropWrapper pw = new PropWrapper (p, "kvem.netmon.");
            String fontName = pw.getStr("fixed_font_name", "Courier New");
            int fontSize = pw.getInt("fixed_font_size", 12);
            Font font = new Font (fontName, Font.PLAIN, fontSize);
            hexPanel.setFixedFont(font);
        } catch (Exception e){
            debug.exception(2, e);
        }
    }

}
