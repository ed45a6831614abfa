package com.sun.kvem.wma;

import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;
import com.sun.kvem.wma.mms.SendMMSDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Class to implement the WMA 2.0 UI.
 */
public class WMA20Console extends WMAConsole {

    /**
     * Adds a button that opens the send MMS dialog.
     *
     * @param parentPanel the panel to which the button will be added.
     */
    protected void addMoreButtons(JPanel parentPanel) {

        // Keeps the same 10-pixel gap that separates the other buttons in the top panel.
        parentPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        final JButton sendMMS = 
            new JButton(ToolkitResources.getString("WMA_CONSOLE.SENDMMS"));
        // The shortcut resource must be non-empty, or charAt(0) throws.
        sendMMS.setMnemonic(
                ToolkitResources.getString("WMA_CONSOLE.SENDMMS_SHORTCUT").
                charAt(0));
        sendMMS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new dialog is built on each press, so no state carries over between sends.
                SendMMSDialog mmsDialog = new SendMMSDialog(
                        WMA20Console.this, WMA20Console.this.textOut);
                // Packing first gives the dialog its final size, so centering on the console uses
                // the right size.
                mmsDialog.pack();
                WindowUtils.center(mmsDialog, WMA20Console.this);
                mmsDialog.setVisible(true);
            }
        });

        parentPanel.add(sendMMS);
    }


}
