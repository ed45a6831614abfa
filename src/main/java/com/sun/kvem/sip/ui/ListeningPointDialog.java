/*
 * Asks for one port and the transports to open on it, and turns the answer into one
 * ServerListeningPoint per ticked transport. The OK and Cancel buttons and the Enter and Escape
 * keys come from OptionsDialog.addButtons. OK runs handleOk, which hides the dialog only when the
 * input is usable. Callers read getStatus once the dialog has closed, and take getListeningPoints
 * only when it is APPROVE_OPTION.
 */
package com.sun.kvem.sip.ui;

import com.sun.kvem.sip.ServerListeningPoint;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Dialog asking for a new listening point of the proxy: a port and the transports (UDP, TCP) to
 * listen on it. The status is JFileChooser.APPROVE_OPTION after OK, CANCEL_OPTION otherwise.
 */
public class ListeningPointDialog extends JDialog {
    /**
     * Only handleOk sets APPROVE_OPTION; the Cancel action sets CANCEL_OPTION again.
     */
    private int status = JFileChooser.CANCEL_OPTION;
    /**
     * Stays empty until an OK succeeds and is kept after a later Cancel, so it means something
     * only when the status is APPROVE_OPTION.
     */
    private ServerListeningPoint[] points = new ServerListeningPoint[0];

    /**
     * The form opens with port 5060 and with UDP alone ticked.
     */
    private JTextField txtPort = new JTextField("5060", 6);
    private JCheckBox cbUdp = new JCheckBox("UDP", true);
    private JCheckBox cbTcp = new JCheckBox("TCP", false);

    public ListeningPointDialog(JDialog owner, boolean modal) {
        super(owner, modal);
        setTitle(ToolkitResources.getString("SIP.LISTENING_POINT_DLG_TITLE"));
        setResizable(false);

        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        fields.setBorder(new EmptyBorder(8, 8, 0, 8));
        JLabel lblPort = new JLabel(ToolkitResources.getString("SIP.PORT") + ":");
        lblPort.setDisplayedMnemonic(ToolkitResources.getString("SIP.PORT_SHORTCUT").charAt(0));
        lblPort.setLabelFor(txtPort);
        fields.add(lblPort);
        fields.add(txtPort);
        fields.add(cbUdp);
        fields.add(cbTcp);
        getContentPane().add(fields, BorderLayout.CENTER);

        // The OK handler is a plain ActionListener. The cancel one must be an Action because
        // addButtons also binds it to Escape through the root pane's action map.
        OptionsDialog.addButtons(this, new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                handleOk();
            }
        }, new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                status = JFileChooser.CANCEL_OPTION;
                setVisible(false);
            }
        });
        pack();
    }

    /**
     * Takes the port and transports; a port out of range or no transport keeps the dialog open.
     */
    private void handleOk() {
        Vector v = new Vector();
        try {
            // Both transports read the same port text. Ticking UDP and TCP with port 5070 gives
            // two points, udp first and tcp second.
            if (cbUdp.isSelected()) {
                v.add(new ServerListeningPoint(txtPort.getText().trim(), "udp"));
            }
            if (cbTcp.isSelected()) {
                v.add(new ServerListeningPoint(txtPort.getText().trim(), "tcp"));
            }
        } catch (IllegalArgumentException ex) {
            // The ServerListeningPoint constructor signals a port it rejects with
            // IllegalArgumentException. The dialog then stays open, and neither points nor status
            // change.
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("SIP.ERROR_PORT"),
                getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // With no transport ticked the vector stays empty, and that is refused with its own
        // message.
        if (v.isEmpty()) {
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("SIP.ERROR_TRANSPORT"),
                getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Points and status change together, and only here, just before the dialog hides.
        points = (ServerListeningPoint[]) v.toArray(new ServerListeningPoint[v.size()]);
        status = JFileChooser.APPROVE_OPTION;
        setVisible(false);
    }

    public int getStatus() {
        return status;
    }

    public ServerListeningPoint[] getListeningPoints() {
        return points;
    }
}
