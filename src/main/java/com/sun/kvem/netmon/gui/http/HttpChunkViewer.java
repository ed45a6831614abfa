/*
 * Displays one HTTP chunk's data as a hex dump beneath its URL and size. show casts the node to
 * HttpChunk, keeps it in chunk and fills the panel. nodeUpdated refreshes from that stored chunk,
 * so show must run first. setProperties sets the fixed-width hex font from the kvem.netmon.
 * properties.
 */
package com.sun.kvem.netmon.gui.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HexViewPanel;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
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

public class HttpChunkViewer extends JPanel implements MsgTreeNodeViewer {

    private static final Debug debug = Debug.create(HttpChunkViewer.class);

    private JPanel top = new JPanel();

    private JLabel sizeLabel = new JLabel();
    private JLabel urlLabel = new JLabel();
    private HexViewPanel hexPanel = new HexViewPanel();

    private HttpChunk chunk;

    private Properties props;

    public HttpChunkViewer() {
        // BorderLayout stretches the north strip across the width, so only the 40-pixel height
        // counts; it holds the URL and size labels.
        top.setPreferredSize(new Dimension(0, 40));
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(urlLabel);
        top.add(sizeLabel);

        setLayout(new BorderLayout());
        add(hexPanel, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
    }

    public JComponent show(MsgTreeNode node) {
        // Kept for nodeUpdated; any node that is not an HttpChunk throws ClassCastException.
        chunk = (HttpChunk)node;

        byte b[] = chunk.getDataBytes();
        hexPanel.show(b);

        // Here the size comes from getDataSize, while nodeUpdated shows the length of the
        // getDataBytes array.
        sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + chunk.getDataSize());
        urlLabel.setText(ToolkitResources.getString("URL") + ": " +  chunk.getURL());

        return (JComponent)this;
    }

    /**
     * Refreshes bytes and size only; the URL label stays as show left it.
     */
    public void nodeUpdated() {
        byte b[] = chunk.getDataBytes();
        hexPanel.update(b);
        sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + b.length);
    }

    public void setProperties(Properties props) {
        this.props = props;

        try {
            PropWrapper propWrapper = new PropWrapper(props, "kvem.netmon.");
            String fixedFontName = propWrapper.getStr("fixed_font_name", 
                    "Courier New");
            int fixedFontSize = propWrapper.getInt("fixed_font_size", 
                    12);
            // Courier New and 12 apply when the keys are absent; on an exception the error is
            // logged and the old font stays.
            hexPanel.setFixedFont(new Font(fixedFontName, Font.PLAIN, fixedFontSize));
        }
        catch(Exception e) {
            debug.exception(2, e);
        }
    }
}
