/*
 * Shows a modal dialog that asks for the debug port and returns the number chosen. getPortValue
 * fills in a default and blocks while the dialog is visible. The ok and cancel methods, reached
 * through ActionReflector by action command, store the result in portValue and hide the dialog. A
 * value of -1 means no port was chosen and becomes a CancelException.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.StateCondition;
import com.sun.kvem.util.StateController;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * A dialog to prompt for the port to use for emulator debugging
 */
public class DebugPort {
    private final JDialog dialog;
    private final JTextField portInput = new JTextField(6);
    /**
     * Holds the confirmed port, or -1 while the dialog is open, after cancel, or when the window
     * is closed without confirming.
     */
    private int portValue;

    public DebugPort(final JFrame frame) {
	dialog = new JDialog(frame, true);
	String title = ToolkitResources.getString("DEBUG_PORT_TITLE");
	String label = ToolkitResources.getString("DEBUG_PORT_LABEL");
	dialog.setTitle(title);

	JLabel l = new JLabel(label);
	l.setLabelFor(portInput);
	Box box = new Box(BoxLayout.X_AXIS);
	box.add(l);
	box.add(Box.createGlue());
	box.add(Box.createHorizontalStrut(5));
	box.add(portInput);
	dialog.getContentPane().add(box);

	String debugButtonLabel = ToolkitResources.getString("DEBUG");
	String cancelButtonLabel = ToolkitResources.getString("CANCEL");
	JButton debugButton = new JButton(debugButtonLabel);
	debugButton.setToolTipText(ToolkitResources.getString("DEBUG_HELP"));
	debugButton.setMnemonic(ToolkitResources.getString("DEBUG_SHORTCUT").charAt(0));
	JButton cancelButton = new JButton(cancelButtonLabel);
	cancelButton.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
	cancelButton.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));
	debugButton.setActionCommand("ok");
	cancelButton.setActionCommand("cancel");


	// Starts disabled; the StateController on the field's document is given isValidPort, which
	// accepts only whole numbers from 1024 to 65535, so "80", "65536", "" and "abc" all give
	// false.
	debugButton.setEnabled(false);
	StateCondition isValidPort = new StateCondition() {
		public boolean enable(Component c, DocumentEvent e) {
		    String portString = portInput.getText();
		    try {
			int port = Integer.parseInt(portString);
			return port >= 1024 && port < 65536;
		    } catch (Exception e0) {
			return false;
		    }
		}
	    };
	portInput.getDocument().addDocumentListener(
		new StateController(debugButton, isValidPort)
		);
	
	JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
	buttonPanel.add(debugButton);
	buttonPanel.add(cancelButton);
	dialog.getContentPane().add("South", buttonPanel);

	ActionReflector listener = new ActionReflector(this);
	debugButton.addActionListener(listener);
	cancelButton.addActionListener(listener);

	dialog.pack();
	// Centers the packed dialog on the frame: a frame at x 100 with width 800 has center x 500, so
	// a 200-pixel-wide dialog goes to x 400.
	Rectangle parentBounds = frame.getBounds();
	Point center = new Point(
	    parentBounds.x + parentBounds.width / 2,
	    parentBounds.y + parentBounds.height / 2
	    );
	Dimension size = dialog.getSize();
	dialog.setLocation(center.x - size.width / 2, center.y - size.height / 2);
    }

    public void ok() {
	try {
	    // Text that does not parse leaves the dialog open and portValue unchanged.
	    portValue = Integer.parseInt(portInput.getText());
	    dialog.setVisible(false);
	} catch (NumberFormatException ne) {
	}
    }

    public void cancel() {
	portValue = -1;
	dialog.setVisible(false);
    }

    /**
     * Prompts the user for another port value.
     */
    public int getPortValue(int defValue) throws CancelException {
        portValue = -1;
        // setText fires document events to the StateController added in the constructor, just as
        // typed input does.
        portInput.setText(String.valueOf(defValue));
        dialog.setVisible(true);
        // Still -1 means cancel ran or the dialog was closed some other way.
        if (portValue == -1) {
            throw new CancelException();
        }
        return portValue;
    }

}
