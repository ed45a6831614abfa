package com.sun.kvem.gcdcreator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog box that allows user to add a property.
 */
public class AddPropertyDialog extends JDialog implements ActionListener  {

	/** Textfield where user enters a property name. */
	private JTextField nameField;
	/** Textfield where user enters a property value. */
	private JTextField valueField;
	/** Reference to the master GCD frame. */
	private GcdUI pGcdUI;
	
	/**
	 * Creates the AddProperty dialog. 
	 * 
	 * @param frame  The main (parent) frame for the dialog
	 * @param name   The dialog name (title)
	 * @param modal  Sets whether or not dialog is modal
	 */
	public AddPropertyDialog(Frame frame, String name, boolean modal) {
		super(frame, name, modal);
		// The frame must be a GcdUI; any other Frame fails this cast. The dialog reads and updates
		// that frame's properties and user table.
		pGcdUI = (GcdUI) frame;
		initComponents();
	}

	/**
	 * Lays out the GUI components.
	 */
	private void initComponents() {
		JPanel panel = new JPanel(new BorderLayout());
		GridLayout grid = new GridLayout(0,2);
		JPanel leftPanel = new JPanel(grid);
		
		leftPanel.add(new JLabel("Property Name"));
		nameField = new JTextField();
		nameField.setPreferredSize(new Dimension(125, 20));
		nameField.setEditable(true);
		leftPanel.add(nameField);
		
		leftPanel.add(new JLabel("Property Value "));
		valueField = new JTextField();
		valueField.setPreferredSize(new Dimension(125, 20));
		valueField.setEditable(true);
		leftPanel.add(valueField);
		
		JPanel rightPanel = new JPanel();
		rightPanel.add(leftPanel);
		JPanel buttonPanel = new JPanel(new FlowLayout());
		
		JButton ok = new JButton("OK");
		ok.setMnemonic(java.awt.event.KeyEvent.VK_O);
		ok.addActionListener(this);
		
		JButton cancel = new JButton("Cancel");
		cancel.setMnemonic(java.awt.event.KeyEvent.VK_C);
		cancel.setEnabled(true);
		cancel.addActionListener(this);

		buttonPanel. add(ok);
		buttonPanel.add(cancel);
		
		panel.add(rightPanel, "Center");
		panel.add(buttonPanel, "South");
		
		setResizable(false);
		getContentPane().add(panel);
		// This must run after the panel is added, because the centering reads this dialog's
		// preferred size. It also reads the frame's on-screen location, so the frame must already
		// be showing.
		setLocation();
		pack();
	
	}
	
	/**
	 *  Positions the location of the dialog window so it is centered
	 *  on the center of the master frame and not exceeding the borders
	 *  of the screen.
	 */
	public void setLocation() {
		
		Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point l = pGcdUI.getLocationOnScreen();
		// For example, a frame at x=100 with preferred width 550 and a dialog 300 wide gives 100 +
		// 275 - 150 = 225.
		int w = l.x + pGcdUI.getPreferredSize().width/2 - this.getPreferredSize().width/2;
		int h = l.y + pGcdUI.getPreferredSize().height/2 - this.getPreferredSize().height/2;
			
		// Clamp so the dialog's right and bottom edges stay on screen and its left and top edges
		// stay at 0 or more.
		if(w > (desktopSize.width - this.getPreferredSize().width))
			w = desktopSize.width - this.getPreferredSize().width;
		else if(w <= 0)
			w = 0;
				
		if(h > (desktopSize.height - this.getPreferredSize().height))
			h = desktopSize.height - this.getPreferredSize().height;
		else if(h < 0)
			h = 0;
	
		setLocation(w,h);
	}

	/**
	 * Processes button events for AddPropertyDialog
	 */
	public void actionPerformed(ActionEvent e) {
	
		// A JButton's action command defaults to its label, so renaming a button changes which
		// branch runs.
		if(e.getActionCommand().equals("OK")) {
			try {
				String key = nameField.getText();
				String value = valueField.getText();
				// A property is added only if its name is non-blank and not already a key. A blank
				// name closes the dialog and adds nothing.
				if((pGcdUI.getPropContainer().getProperty(key) == null) && (key != null) && (!key.trim().equals(""))) {
					pGcdUI.getPropContainer().put(key, value);
					((GcdUI.MyTabelModel2) pGcdUI.getUserTable().getModel()).addKey(key);
					((GcdUI.MyTabelModel2) pGcdUI.getUserTable().getModel()).fireTableDataChanged();
					// addKey appends, so the new property is the last row.
					pGcdUI.getUserTable().changeSelection(pGcdUI.getUserTable().getRowCount()-1,0,false,false);
					pGcdUI.setSaved(false);
				}
				else if(pGcdUI.getPropContainer().getProperty(key) != null)
					JOptionPane.showMessageDialog(this, "Attribure already defined",
							"Illegal attribute value",JOptionPane.ERROR_MESSAGE);
				
				// The dialog hides after every OK, including after the duplicate-name message.
				this.setVisible(false);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		if(e.getActionCommand().equals("Cancel")) {
			try {
				this.setVisible(false);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
