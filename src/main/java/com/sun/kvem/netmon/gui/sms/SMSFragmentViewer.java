/*
 * Displays a single SMS fragment node: URL and size labels on top, and below them a read-only text
 * area plus a hex dump, or only the hex dump. The choice of layout comes from the fragment's
 * parent body message, not from the fragment itself. show rebuilds the middle panel on each call,
 * while nodeUpdated only refreshes text, hex and size for the last shown fragment, so show must
 * run first. setProperties sets the hex panel's fixed-width font from prefixed properties.
 */
package com.sun.kvem.netmon.gui.sms;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HexViewPanel;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.sms.SMSFragment;
import com.sun.kvem.util.PropWrapper;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SMSFragmentViewer extends JPanel implements MsgTreeNodeViewer {
    private static final Debug debug = Debug.create(SMSFragmentViewer.class);
    private JPanel top = new JPanel();
    private JLabel sizeLabel = new JLabel();
    private JLabel urlLabel = new JLabel();
    private JPanel middle = new JPanel();
    private JTextArea textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textArea);
    /**
     * This spacer instance is reused on each rebuild; removeAll in show detaches it before it is
     * added again.
     */
    private Component rigidArea = Box.createRigidArea(new Dimension(0, 5));
    private HexViewPanel hexPanel = new HexViewPanel();
    private SMSFragment fragment;
    private Properties props;

    public SMSFragmentViewer() {
        top.setPreferredSize(new Dimension(0, 40));
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(urlLabel);
        top.add(sizeLabel);

	middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
	middle.add(Box.createRigidArea(new Dimension(0, 5)));
	middle.add(scrollPane);
	middle.add(rigidArea);
	middle.add(hexPanel);

	textArea.setEditable(false);
        // The Integer.MAX_VALUE width lets BoxLayout stretch the text pane to the panel width,
        // with its height held at 130.
        scrollPane.setPreferredSize(new Dimension(Integer.MAX_VALUE, 130));

        setLayout(new BorderLayout());
        add(middle, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
    }

    public JComponent show(MsgTreeNode msgBody) {
        fragment = (SMSFragment)msgBody;
	// Clearing first lets the layout switch between text and binary forms and stops fresh spacers
	// from accumulating.
	middle.removeAll();
	
        // Whether the message is text is decided by the whole message this fragment belongs to, so
        // every fragment of one message gets the same layout.
        if (fragment.getBody().getMessage().isText()) {
	    middle.add(Box.createRigidArea(new Dimension(0, 5)));
	    middle.add(scrollPane);
	    middle.add(rigidArea);
	    middle.add(hexPanel);
	    textArea.setText(fragment.toString());
	    textArea.setCaretPosition(0);
        } else {
	    middle.add(rigidArea);	    
	    middle.add(hexPanel);
	}

        // The hex dump shows only this fragment's data bytes, not the whole body.
        hexPanel.show(fragment.getDataBytes());

        // show labels the size with getDataSize, while nodeUpdated uses the length of the data
        // byte array.
        sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + fragment.getDataSize());
        urlLabel.setText(ToolkitResources.getString("URL") + ": " + fragment.getURL());

        return this;
    }

    /**
     * Leaves the layout and the URL label as show set them; only the text, the hex dump and the
     * size change.
     */
    public void nodeUpdated() {
        if (fragment.getBody().getMessage().isText()) {
            textArea.setText(fragment.toString());
            textArea.setCaretPosition(0);
        }
        byte[] byteArray = fragment.getDataBytes();
        hexPanel.update(byteArray);
        sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + byteArray.length);
    }

    public void setProperties(Properties p) {
        this.props = p;
        try {
            // Font settings are looked up through the "kvem.netmon." prefixed wrapper with
            // defaults of Courier New and 12 points; any exception is logged and the current font
            // is kept.
            PropWrapper wrapper = new PropWrapper(p, "kvem.netmon.");
            String fixedFontName = wrapper.getStr("fixed_font_name", "Courier New");
            int fixedFontSize = wrapper.getInt("fixed_font_size", 12);
            hexPanel.setFixedFont(new Font(fixedFontName, Font.PLAIN,
                    fixedFontSize));
        } catch (Exception e){
          debug.exception(2, e);
        }
    }
}
