/*
 * Offers a fixed set of choices as radio buttons in one ButtonGroup. Each button's action command
 * is the stored value and its title is the visible text. The constructor creates the buttons, and
 * createUI lays them out in a titled single-column panel. setValue and getValue translate between
 * the stored string and the selected button. createUI must run before setVisible or setEnabled,
 * which use the panel it creates.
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
 * A  property for choosing enumerated set of values
 *
 */
public class RadioProperty extends EditableProperty {
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JPanel radioPanel;

    public RadioProperty(Properties preferences, String name, String key,
                        String[] titles, String[] commands) {
        super(preferences, name, key);
        // titles and commands are paired by index, so commands needs at least as many entries as
        // titles.
        for (int i = 0 ; i < titles.length ; i++) {
            JRadioButton button = new JRadioButton();
            button.setActionCommand(commands[i]);
            button.setText(titles[i]);
            buttonGroup.add(button);
        }
    }

    /**
     * Selects the button whose action command equals the value.
     */
    public void setValue(String value) {
        // A null value is ignored. Otherwise the button whose command matches is selected, and the
        // ButtonGroup clears its previous selection.
        if (value != null) {

            JRadioButton button;
            for (Enumeration i = buttonGroup.getElements(); i.hasMoreElements();) {
                button = (JRadioButton) i.nextElement();
                if (button.getActionCommand().equals(value)) {
                    buttonGroup.setSelected(button.getModel(), true);
                } else {
                    buttonGroup.setSelected(button.getModel(), false);
                }
            }
        }

    }

 
    public void setVisible(boolean visible) {
        radioPanel.setVisible(visible);
    }

    /* 
     * Overridden so that every child follows the enabled state.
     */ 
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
 
        //enable children in box 
        setEnabled(enabled, radioPanel);
    }

    /**
     * @return the current value of the property as a string.
     */
    public String getValue() {
        // getSelection is null until some button has been selected, so a matching setValue must
        // come before this call.
        return buttonGroup.getSelection().getActionCommand();
    }

        /**
     * Builds UI
     */
    public Component createUI() {
    
        Dimension spaces = new Dimension(10, 0);
        radioPanel = new JPanel(); radioPanel.setLayout(new GridLayout(0,1)); radioPanel.setBorder(BorderFactory.createTitledBorder(name));
        Enumeration enumerator = buttonGroup.getElements();
        while (enumerator.hasMoreElements()) {
         JRadioButton button = (JRadioButton) enumerator.nextElement();
         radioPanel.add(button);        
        }    
      
        return radioPanel;
    }
}
