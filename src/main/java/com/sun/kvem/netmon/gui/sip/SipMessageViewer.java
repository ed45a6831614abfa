/*
 * Displays a SIP message tree node as a title label above a SipMessagePanel of headers and body.
 * show casts the node to SipMessage, fills the panel and the label, and returns itself as the
 * component to display. nodeUpdated refills only the panel from the last shown message, so show
 * must be called first.
 */
package com.sun.kvem.netmon.gui.sip;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.sip.SipMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SipMessageViewer extends JPanel implements MsgTreeNodeViewer {

    private static final Debug debug = Debug.create(SipMessageViewer.class);

    private JLabel msgLabel = new JLabel();
    private SipMessage msg;
    private Properties props;

    private SipMessagePanel panel = new SipMessagePanel();

    public SipMessageViewer() {
        JPanel top = new JPanel();
        // Width 0 with a height of 25 gives the label strip a fixed height, while BorderLayout
        // stretches it to the full width.
        top.setPreferredSize(new Dimension(0, 25));
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(msgLabel);

        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
    }

    public JComponent show(MsgTreeNode msg) {
        this.msg = (SipMessage)msg;
        updateViewer(this.msg);
        this.msgLabel.setText("  " + this.msg.getTitle());
        return this;
    }

    public void updateViewer(SipMessage msg) {
        this.panel.setHeaders(msg.getHeaders());
        this.panel.setBody(msg.getContentBytes());
    }

    /**
     * Refreshes headers and body only; the title label keeps the text set by show.
     */
    public void nodeUpdated() {
        updateViewer(this.msg);
    }

    /**
     * Properties are ignored by this viewer.
     */
    public void setProperties(Properties p) { 
    }
}
