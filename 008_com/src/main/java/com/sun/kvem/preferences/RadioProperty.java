/*
 * Lets the user pick one stored value from several radio buttons. The constructor puts the buttons
 * into a ButtonGroup, and createUI lays them out in a titled single-column panel. setValue and
 * getValue convert between the stored string and the selected button's action command.
 */
package com.sun.kvem.preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * An EditableProperty that handles a choice among several values using
 * mutually exclusive radio buttons.
 */
public class RadioProperty extends EditableProperty {
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JPanel radioPanel;

    /**
     * buttonValues is read at each index of buttonNames, so it must be at least as long. Each
     * button displays its name but carries its value as its action command.
     */
    public RadioProperty(Properties p, String key, String defaultValue, 
			 String[] buttonNames, String[] buttonValues) {
	super(p, key, defaultValue);
    
	for(int i = 0; i <buttonNames.length; i++) {
	    JRadioButton button = new JRadioButton();
	    
	    button.setActionCommand((String)buttonValues[i]);
	    button.setText(buttonNames[i]);
	    buttonGroup.add(button);
	}       
    }

    public void setValue(String value) {
	if (value != null) {
	    for(Enumeration e = buttonGroup.getElements();
		e.hasMoreElements();) {
		
		JRadioButton temp = 
		    (JRadioButton)e.nextElement();

		// ButtonGroup ignores setSelected with false, so a value that matches no button leaves the
		// previous selection in place. A null value is skipped entirely.
		if (temp.getActionCommand().equals(value)) {
		    buttonGroup.setSelected(temp.getModel(), true);
		} else {
		    buttonGroup.setSelected(temp.getModel(), false);
		}
	    }
	}
    }

    /**
     * radioPanel exists only after createUI, so setVisible and setEnabled must be called after it.
     */
    public void setVisible(boolean vis) {
        radioPanel.setVisible(vis);
    }

    public void setEnabled(boolean e) {
        super.setEnabled(e);
	setEnabled(e, radioPanel);
    }

    public String getValue() {
	// getSelection is null until a button is selected, so a value must have been set or clicked
	// before this is called.
	return buttonGroup.getSelection().getActionCommand();     
    }

    public Component createUI() {
	Dimension spacerDim = new Dimension(10, 0);
	radioPanel = new JPanel();
	radioPanel.setLayout(new GridLayout(0, 1));
 	radioPanel.setBorder(BorderFactory.createTitledBorder(name));

	for(Enumeration e = buttonGroup.getElements();
	    e.hasMoreElements();) {
	    JRadioButton temp = (JRadioButton)e.nextElement();

	    radioPanel.add(temp);
	}
	return radioPanel;
    }
}
