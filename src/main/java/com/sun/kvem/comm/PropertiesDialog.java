package com.sun.kvem.comm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.comm.SerialPort;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A dialog within which the Settings screen for SerialComm is created.
 * It's used to set port & settings for the currently selected port.
 *
 */
public class PropertiesDialog extends JDialog implements ActionListener {
	
	private SerialComm comm;
	private ComProperties comPropPointer;
	
	private JComboBox ports, dataBits, baudRate,
	                  parity, stopBits, flowControl;
	private ComboDataModel dataBitsModel, stopBitsModel;
	
	/** The default width of the dialog window. */
    protected static final int DEFAULT_WIDTH = 350;
    /** The default height of the dialog window. */
    protected static final int DEFAULT_HEIGHT = 350;
	
	/** Creates a new instance of PropertiesDialog. */
	public PropertiesDialog (Frame parent, String title, boolean modal, ComProperties comPropPtr) {
		super(parent, title, modal);
		comPropPointer = comPropPtr;
		initComponents();
	}
	
    /**
     * Initializes all of the components that are part of the UI.
     */
	private void initComponents() {
		//panels
		JPanel panel, mainPanel, buttonPanel;
		//combo data model items
		String strDataBits[], strDataBitsShort[], strStopBits[], strStopBitsShort[];
		//buttons
		JButton okButton, cancelButton;
		//screensize for the location of the frame
		Dimension screenSize;
		//arrays for combobox items
		//portList is the list of ports group, others are the combo items
		Object portList[];
		String strBaudRates[], strParity[], strFlowControl[];
		
		//init data model arrays
		strStopBits = new String[] {"1", "1.5", "2"};
		strStopBitsShort = new String[] {"1", "1.5"};
		strDataBits = new String[] {"5", "6", "7", "8"};
		strDataBitsShort = new String[] {"6", "7", "8"};
		comm = new SerialComm();
		
		//main panel
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createTitledBorder("Port Settings"));
		panel = new JPanel(new GridLayout(0, 2));	// panel is filled with labels & combo boxes
		
		//get port names in portList
		panel.add(new JLabel("Available Ports"));
		portList = comm.availablePortNames();
		ports = new JComboBox(portList);
		// If the saved port name is not in the list, the combo keeps its default selection, the
		// first port, or none when the list is empty.
		for (int i=0; i< portList.length; i++)
			if (comPropPointer.getSelectedPortName().equals(portList[i]))
				ports.setSelectedIndex(i);
		panel.add(ports);
		
		panel.add(new JLabel("Data Bits"));
	    // Built with the saved full/short flag so the index read back from getIndArr(0) points
	    // into the list that was showing when the settings were saved.
	    dataBitsModel = new ComboDataModel(strDataBits, strDataBitsShort, comPropPointer.isDataBitsFullState());
		dataBits = new JComboBox(dataBitsModel);
		// Indexes from getIndArr must stay in range of the matching item arrays below; an
		// out-of-range index makes setSelectedIndex throw while the dialog is built.
		dataBits.setSelectedIndex(comPropPointer.getIndArr(0));
		panel.add(dataBits);
		//add baud rate combo box
		panel.add(new JLabel("Baud Rate"));
		strBaudRates = new String[] {"300", "2400", "9600", "14400",
		                             "28800", "38400", "57600", "115200"};
		baudRate = new JComboBox(strBaudRates);
		baudRate.setSelectedIndex(comPropPointer.getIndArr(1));
		panel.add(baudRate);
		
		//add parity combo box
		panel.add(new JLabel("Parity"));
		strParity = new String[] {"None", "Even", "Odd"};
		parity = new JComboBox(strParity);
		parity.setSelectedIndex(comPropPointer.getIndArr(2));
		panel.add(parity);
		
		//add stop bits combo box
		panel.add(new JLabel("Stop Bits"));
        // Not read anywhere in this method.
        int arrInt[] = {2};
		stopBitsModel = new ComboDataModel(strStopBits, strStopBitsShort, comPropPointer.isStopBitsFullState());
		stopBits = new JComboBox(stopBitsModel);
		// Each model listens to the other combo box: picking 5 data bits switches the stop-bits
		// list to its short form (no "2"), and picking 2 stop bits switches the data-bits list to
		// its short form (no "5").
		stopBits.addActionListener(dataBitsModel);
		dataBits.addActionListener(stopBitsModel);
		// Runs after the listeners are wired, so restoring the saved stop-bits index can already
		// reshape the data-bits list.
		stopBits.setSelectedIndex(comPropPointer.getIndArr(3));
		panel.add(stopBits);
		
		//add flow control combo box
		panel.add(new JLabel("Flow Control"));
		strFlowControl = new String[] {"None", "Xon/Xoff Out", "Hardware"};
		flowControl = new JComboBox(strFlowControl);
		flowControl.setSelectedIndex(comPropPointer.getIndArr(4));
		panel.add(flowControl);
		
		//panel to easly layout combos, labels
        buttonPanel = new JPanel();
		buttonPanel.add(panel);
		
		//add OK & Cancel buttons
		panel = new JPanel(new FlowLayout());
		okButton = new JButton("OK"); okButton.setMnemonic('O');
		okButton.addActionListener(this);
		cancelButton = new JButton("Cancel"); cancelButton.setMnemonic('C');
		cancelButton.setEnabled (true);
		cancelButton.addActionListener(this);
		panel.add(okButton); panel.add(cancelButton);
		
		//add comboBoxes & buttons to panel
		mainPanel.add(buttonPanel, BorderLayout.CENTER);
		mainPanel.add(panel, BorderLayout.SOUTH);
		
		//set & center window
		this.setPreferredSize (new Dimension (DEFAULT_WIDTH, DEFAULT_HEIGHT));
		this.setResizable (false);
		getContentPane().add(mainPanel);
		screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres on the fixed default size, not the packed size, so the two must agree for the
		// dialog to land in the middle.
		setLocation((screenSize.width-this.DEFAULT_WIDTH)/2,(screenSize.height-this.DEFAULT_HEIGHT)/2);
		pack();
	}
	
	/**
	 * Parses the String positioned in the Data Bits combo box of the settings
	 * utility and returns the int value it represents
	 * 
	 * @param strDataBits	String to parse
	 * @return int value which the String strDataBits represents
	 */
	private int getDataBitsValue(String strDataBits) {
		//switch was set according to intValues from SerialPort
		switch (Integer.parseInt(strDataBits)) {
			case (5)	: return SerialPort.DATABITS_5;
		    case (6)	: return SerialPort.DATABITS_6;
		    case (7)	: return SerialPort.DATABITS_7;
			case (8)	: return SerialPort.DATABITS_8;
			default		: return SerialPort.DATABITS_8;
		}
	}
	
    /**
     * Returns the baud rate shown at the given index of the Baud Rate combo
     * box of the settings utility.
     *
     * @param strBaudRate	index of the item in the Baud Rate combo box
     * @return int baud rate value at that index
     */
	private int getBaudRateValue(int strBaudRate) {		
        // Reads the label back from the combo box, so the baud list holds the only copy of the
        // rates; for example index 2 gives 9600.
        return Integer.parseInt (baudRate.getItemAt(strBaudRate).toString());
	}
	
    /**
     * Parses the String positioned in the Parity combo box of the settings
     * utility and returns the int parity
     * value it represents.
     *
     * @param parValue	int represents parity value from the user
     * @return int value which the int parValue represents or PARITY_NONE
     *         if nothing could be specified
     */
	private int getParityValue(int parValue) {
		//switch was set according to intValues from SerialPort
		switch (parValue) {
			case (0)	: return SerialPort.PARITY_NONE;		
			case (1)	: return SerialPort.PARITY_EVEN;
			case (2)	: return SerialPort.PARITY_ODD;
			default		: return SerialPort.PARITY_NONE;
		}
	}
	
    /**
     * Parses the String positioned in the Stop Bits combo box of the settings
     * utility and returns the int stop bits
     * value it represents.
     *
     * @param strStopBits	String to parse
     * @return int value which the String strStopBits represents or STOPBITS_1
     *         if nothing could be specified
     */
	private int getStopBitsValue(String strStopBits) {
		//values were set according to intValues from SerialPort
		if (Double.parseDouble (strStopBits) == 1) return SerialPort.STOPBITS_1;
		// Exact double comparison works here because 1, 1.5 and 2 are all exactly representable.
		if (Double.parseDouble (strStopBits) == 1.5) return SerialPort.STOPBITS_1_5;
		if (Double.parseDouble (strStopBits) == 2) return SerialPort.STOPBITS_2;
		return SerialPort.STOPBITS_1;
	}

    /**
     * Maps the index selected in the Flow Control combo box of the settings
     * utility to the int fc value it represents.
     *
     * @param fcValue	index of the selected flow control item
     * @return int value which the index fcValue represents or FLOWCONTROL_RTSCTS_OUT
     *         if nothing could be specified
     */
	private int getFlowControlValue(int fcValue) {
		//switch was set according to intValues from SerialPort
		switch (fcValue) {
			case (0)	: return SerialPort.FLOWCONTROL_NONE;
			case (1)	: return SerialPort.FLOWCONTROL_XONXOFF_OUT;
			case (2)	: return SerialPort.FLOWCONTROL_RTSCTS_OUT;
			default		: return SerialPort.FLOWCONTROL_RTSCTS_OUT;
		}
	}
	
	/**
	 * One of the buttons of the Settings utility was pressed.
	 *
	 * @param event	ActionEvent sent by the system to this method
	 */
	public void actionPerformed (ActionEvent event) {
		if (event.getActionCommand().equals ("OK")) {
			try {
				//1.5 stop bits is rejected
				if (stopBits.getSelectedItem().equals("1.5")) {
					JOptionPane.showMessageDialog(this,
					                              "The driver doesn't allow the specified operation\nIllegal Stop Bits Value: 1.5",
					                              "Illegal attribute value", JOptionPane.ERROR_MESSAGE);
                	return;
				}
				// With no ports available getSelectedItem returns null and toString throws; the
				// catch below then keeps the dialog open.
				comPropPointer.setPortName (ports.getSelectedItem().toString());
				comPropPointer.setBaudRate (getBaudRateValue(baudRate.getSelectedIndex()));
				comPropPointer.setDataBits (getDataBitsValue((String)dataBits.getSelectedItem()));
				comPropPointer.setParity (getParityValue(parity.getSelectedIndex()));
				comPropPointer.setStopBits (getStopBitsValue((String)stopBits.getSelectedItem()));
				comPropPointer.setFlowControl (getFlowControlValue(flowControl.getSelectedIndex()));
				// Stores the combo indexes too, so the next dialog can restore the same selections
				// through getIndArr.
				comPropPointer.setIndArr(ports.getSelectedItem().toString(), dataBits.getSelectedIndex(),
                                         baudRate.getSelectedIndex(), parity.getSelectedIndex(),
                                         stopBits.getSelectedIndex(), flowControl.getSelectedIndex());
                // Saved with the indexes because an index only has meaning alongside the list form
                // it was taken from.
                comPropPointer.setDataBitsFullScreen(dataBitsModel.isFullState());
                comPropPointer.setStopBitsFullScreen(stopBitsModel.isFullState());
                setVisible(false);
			} catch (Exception e) { e.printStackTrace(); }
		}
		if (event.getActionCommand().equals("Cancel")) {
			try {
				setVisible(false);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
    /**
     * The combo data model class that is used for simulating two different
     * values of combo items for 2 different combo boxes. The values are put
     * as their representative numbers and not as their constant integers from
     * SerialPort when they are activeted.
     */
	public class ComboDataModel extends AbstractListModel implements
                                                                     ComboBoxModel, ActionListener {
		
		/**
		 * itemsArr1 is the full list and itemsArr2 the short list; ind1 and ind2 are separate
		 * selection indexes, one for each.
		 */
		private String itemsArr1[], itemsArr2[];
		private int ind1 = 0, ind2 = 0;
		
		// indicates if the model currently shows the full item list (true)
		// or the short item list (false)
		private boolean fullState = true;
		
        /**
         * Creates a new instance of 'ComboDataModel' using the combo items
         * given in 'o1' & 'o2' and the initial state 'fState'.
         *
         * @param o1	items for the full state
         * @param o2	items for the short state
         * @param fState	true to start with the full item list
         */
		ComboDataModel (String o1[], String o2[], boolean fState) {
			itemsArr1 = o1;
			itemsArr2 = o2;
            fullState = fState;
		}
		
		public boolean isFullState() { return fullState; }
		
        /**
         * Sets the selected item of the combo that uses this data model.
         *
         */
		public void setSelectedItem (Object o) {
			// An item missing from the active list leaves the current index as it was, so the old
			// selection stays.
			int i;
			//set which model we use
			if (fullState == true) {
				for (i=0;i<itemsArr1.length;i++)
					if (itemsArr1[i].equals (o)) {
						ind1 = i;
						return;
					}
			} else {
				for (i=0;i<itemsArr2.length;i++)
					if (itemsArr2[i].equals (o)) {
						ind2 = i;
						return;
					}
			}
		}
		
		public Object getSelectedItem() {
			if (fullState == true) return itemsArr1[ind1];
			else return itemsArr2[ind2];
		}
		
		public int getSize() {
			if (fullState == true) return itemsArr1.length;
			else return itemsArr2.length;
		}
		
		public Object getElementAt (int i) {
			if (fullState == true) return itemsArr1[i];
			else return itemsArr2[i];
		}
		
        /**
         * An item of the Data Bits or Stop Bits combo box was selected.
         * While '5' is selected in Data Bits, or '2' in Stop Bits, the model
         * of the other combo box shows its short item list; otherwise it
         * shows its full item list.
         *
         * @param ae	ActionEvent sent by the system to this method
         */
		public void actionPerformed (ActionEvent ae) {
            Object selectedItem;
			// The source check keeps each model reacting only to the other combo box; its own
			// combo box also fires events to it, and those are ignored.
			if (dataBits.getSelectedItem().equals("5") && fullState == true && ae.getSource() == dataBits) {
                // Keeps the value the user sees across the list switch: for example "8" is index 3
                // in the full data-bits list and index 2 in the short one.
                selectedItem = getSelectedItem();
				fullState = false;
				setSelectedItem(selectedItem);
				// The list length changes when the form switches, so the whole range is reported
				// as changed.
				fireContentsChanged(this, 0, getSize());
            } else if (!dataBits.getSelectedItem().equals("5") && fullState == false && ae.getSource() == dataBits) {
				selectedItem = getSelectedItem();
				fullState = true;
				setSelectedItem(selectedItem);
				fireContentsChanged(this, 0, getSize());
			} else if (stopBits.getSelectedItem().equals("2") && fullState == true && ae.getSource() == stopBits) {
				selectedItem = getSelectedItem();
				fullState = false;
				setSelectedItem(selectedItem);
				fireContentsChanged(this, 0, getSize());
			} else if (!stopBits.getSelectedItem().equals("2") && fullState == false && ae.getSource() == stopBits) {
				selectedItem = getSelectedItem();
				fullState = true;
				setSelectedItem(selectedItem);
				fireContentsChanged(this, 0, getSize());
			}
		}
	}
	
}
