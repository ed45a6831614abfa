/*
 * Displays an SMS body node: URL and size labels on top, and below them either a read-only text
 * area plus a hex dump for text messages, or only the hex dump for other messages. show rebuilds
 * the middle panel for the node's kind each time it is called. nodeUpdated only refreshes the
 * contents of the last shown body without changing the layout, so show must run first.
 * setProperties sets the hex panel's fixed-width font.
 */
package com.sun.kvem.netmon.gui.sms;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HexViewPanel;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.sms.SMSBody;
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

public class SMSBodyViewer extends JPanel implements MsgTreeNodeViewer {
    private static final Debug debug = Debug.create(SMSBodyViewer.class);
    private JPanel top = new JPanel();
    private HexViewPanel hexPanel = new HexViewPanel();
    private JLabel sizeLabel = new JLabel();
    private JLabel urlLabel = new JLabel();
    private JPanel middle = new JPanel();
    private JTextArea textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textArea);
    /**
     * This one spacer instance is reused each time show rebuilds middle; removeAll detaches it
     * first, so it never has two parents.
     */
    private Component rigidArea = Box.createRigidArea(new Dimension(0, 5));
    private SMSBody body;
    private Properties props;

    public SMSBodyViewer() {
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
        // The Integer.MAX_VALUE width lets BoxLayout stretch the text pane across the panel while
        // its height stays at 130.
        scrollPane.setPreferredSize(new Dimension(Integer.MAX_VALUE, 130));

        setLayout(new BorderLayout());
        add(middle, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
    }

    public JComponent show(MsgTreeNode msgBody) {
        this.body = (SMSBody)msgBody;
	// Clearing before re-adding lets show switch between the text and binary layouts and keeps new
	// spacers from piling up across calls.
	middle.removeAll();
	if (body.getMessage().isText()) {
	    middle.add(Box.createRigidArea(new Dimension(0, 5)));
	    middle.add(scrollPane);
	    middle.add(rigidArea);
	    middle.add(hexPanel);
	    textArea.setText(body.toString());
	    // Putting the caret at 0 scrolls the area back to the start of the new text.
	    textArea.setCaretPosition(0);
	} else {
	    middle.add(rigidArea);
	    middle.add(hexPanel);
	}

        byte[] byteArray = body.getContentBytes();
        hexPanel.show(byteArray);

        // The size shown is the number of content bytes given to the hex panel.
        sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + byteArray.length);
        urlLabel.setText(ToolkitResources.getString("URL") + ": " + body.getURL());

        return this;
    }

    /**
     * Refreshes the hex panel through update rather than show, and leaves the URL label as show
     * set it.
     */
    public void nodeUpdated() {
        if (body.getMessage().isText()) {
            textArea.setText(body.toString());
            textArea.setCaretPosition(0);
        }
        byte[] byteArray = body.getContentBytes();
        hexPanel.update(byteArray);
        sizeLabel.setText(ToolkitResources.getString("NETMON_SIZE") + " " + byteArray.length);
    }

    public void setProperties(Properties p) {
        this.props = p;
        try {
            // The font name and size are read through a wrapper built with the "kvem.netmon."
            // prefix, defaulting to Courier New at 12 points; any exception is logged and the hex
            // panel keeps its previous font.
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
