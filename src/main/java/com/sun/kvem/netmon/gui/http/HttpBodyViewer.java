/*
 * Displays an HTTP body as a hex dump under labels for its URL and byte count. show casts the node
 * to HttpBody, keeps it in body and fills the panel. nodeUpdated re-reads that body's bytes and
 * size, so show has to run first. setProperties picks the hex panel's fixed-width font from the
 * kvem.netmon. properties, defaulting to Courier New at 12.
 */
package com.sun.kvem.netmon.gui.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HexViewPanel;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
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

public class HttpBodyViewer extends JPanel implements MsgTreeNodeViewer {

    private static final Debug debug = Debug.create(HttpBodyViewer.class);

    private JPanel top = new JPanel();

    private HexViewPanel hexPanel = new HexViewPanel();
    private JLabel sizeLabel = new JLabel();
    private JLabel urlLable = new JLabel();

    private HttpBody body;

    private Properties props;

    public HttpBodyViewer() {
        // In the north slot BorderLayout stretches the width, so only the 40-pixel height matters;
        // it fits the two labels.
        top.setPreferredSize(new Dimension(0, 40));
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(urlLable);
        top.add(sizeLabel);

        setLayout(new BorderLayout());
        add(hexPanel, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
    }

    public JComponent show(MsgTreeNode node) {
        // Stored for nodeUpdated; a node of any other type throws ClassCastException.
        body = (HttpBody)node;

        byte b[] = body.getContentBytes();
        hexPanel.show(b);
        // The size is the content array's length, so a 512-byte body shows the size text followed
        // by 512.
        sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + b.length);
        urlLable.setText(ToolkitResources.getString("URL") + ": " +  body.getURL());

        return (JComponent)this;
    }

    /**
     * Only bytes and size are refreshed; the URL label keeps what show set.
     */
    public void nodeUpdated() {
        byte b[] = body.getContentBytes();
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
            hexPanel.setFixedFont(new Font(fixedFontName, Font.PLAIN, fixedFontSize));
        }
        catch(Exception e) {
            // Bad font properties are logged here, and the hex panel keeps its previous font.
            debug.exception(2, e);
        }
    }
}
