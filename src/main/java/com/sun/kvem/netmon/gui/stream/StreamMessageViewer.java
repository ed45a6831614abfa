/*
 * Base panel for a two-way stream message: a text block of the message's properties at the top,
 * and a vertical split below with hex dumps of the incoming bytes over the outgoing bytes. show
 * binds the node, fills both hex views and rebuilds the property text. nodeUpdated refreshes only
 * the byte views for the message already bound, so show must run first. setProperties applies one
 * fixed-width font to both hex views.
 */
package com.sun.kvem.netmon.gui.stream;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HexViewPanel;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.stream.StreamMessage;
import com.sun.kvem.util.PropWrapper;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public abstract class StreamMessageViewer extends JPanel implements MsgTreeNodeViewer {

    private static final Debug debug = Debug.create(StreamMessageViewer.class);

    private JPanel top = new JPanel();
    private HexViewPanel inHexPanel = new HexViewPanel();
    private HexViewPanel outHexPanel = new HexViewPanel();
    private JLabel inSizeLabel = new JLabel();
    private JLabel outSizeLabel = new JLabel();
    private JTextArea propsArea = new JTextArea();

    protected StreamMessage msg;
    protected Properties props;
    
    public StreamMessageViewer() {
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        propsArea.setEditable(false);
        // Colours and font come from the look-and-feel's Label defaults, so the read-only text
        // looks like a label while it can still be selected.
        propsArea.setBackground((Color)UIManager.get("Label.background"));
        propsArea.setForeground((Color)UIManager.get("Label.foreground"));
        propsArea.setFont((Font)UIManager.get("Label.font"));
        // A 3-pixel left inset lines the text up with the label edge.
        propsArea.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
        top.add(propsArea);
        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
        p1.add(new ResourceLabel("NETMON_IN"));
        p1.add(inHexPanel);
        // Minimum heights of 100 per pane and 200 for the split stop the divider from collapsing
        // either hex view.
        p1.setMinimumSize(new Dimension(0, 100));
        JPanel p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
        p2.add(new ResourceLabel("NETMON_OUT"));
        p2.add(outHexPanel);
        p2.setMinimumSize(new Dimension(0, 100));
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, p1, p2);
        split.setMinimumSize(new Dimension(0, 200));
        split.setDividerLocation(0.5);
        // A resize weight of 0.5 gives each pane half of any extra height when the panel is
        // resized.
        split.setResizeWeight(0.5);
        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
    }

    public JComponent show(MsgTreeNode n) {
        msg = (StreamMessage)n;
        byte[] inData = msg.getInBytes();
        inHexPanel.show(inData);
        inSizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") +
                            " " + inData.length);
        byte[] outData = msg.getOutBytes();
        outHexPanel.show(outData);
        outSizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") +
                             " " + outData.length);
        StringBuffer propsBuff = new StringBuffer();
        Properties p = msg.getProperties();
        // The first line is always the URL, written as "URL:\t" + type + ":" + the URL property;
        // if that property is absent, Properties returns null and the text shows "null".
        propsBuff.append("URL:\t").append(msg.getType())
                 .append(":").append(p.getProperty("URL")).append("\n");
        Enumeration e = p.propertyNames();
        while(e.hasMoreElements()){
            String key = (String)e.nextElement();
            // The URL is skipped here because it was already written as the first line.
            if(key.equals("URL"))
                continue;
            // The key is shown under its resource-string name and the value as stored; the order
            // follows the Properties enumeration, which is not sorted.
            String rkey = ToolkitResources.getString(key);
            String val = p.getProperty(key);
            propsBuff.append(rkey).append(":\t").append(val).append("\n");
        }
        propsArea.setText(propsBuff.toString());
        return this;
    }

    public void nodeUpdated(){
        // The property text keeps the values from the last show; only the byte views and sizes
        // change here.
        byte[] inData = msg.getInBytes();
        inHexPanel.update(inData);
        inSizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") +
                            " " + inData.length);
        byte[] outData = msg.getOutBytes();
        outHexPanel.update(outData);
        outSizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") +
                             " " + outData.length);
    }

    public void setProperties(Properties p) {
        props = p;
        try {
            // Reads the same prefixed keys and defaults as the chunk viewer, and both hex views
            // share one Font object; any exception is logged at level 2 and leaves both fonts as
            // they were.
            PropWrapper pw = new PropWrapper (p, "kvem.netmon.");
            String fontName = pw.getStr("fixed_font_name", "Courier New");
            int fontSize = pw.getInt("fixed_font_size", 12);
            Font font = new Font (fontName, Font.PLAIN, fontSize);
            inHexPanel.setFixedFont(font);
            outHexPanel.setFixedFont(font);
        } catch (Exception e){
            debug.exception(2, e);
        }
     }

}
