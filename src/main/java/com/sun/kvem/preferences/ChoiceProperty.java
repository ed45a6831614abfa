package com.sun.kvem.preferences;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JComboBox;

/**
 * The class that defines UI the Choice type configuration property
 *
 */
public class ChoiceProperty extends CaptionedProperty {
    /**
     * Null until createUI runs. Before that, addItemListener and updateItems do nothing, while
     * setValue and getValue would fail.
     */
    private JComboBox choice;
    private String[] options;
    
    /**
     * Constructor for the object to be included into window
     * with vertical boxlayout
     * @param props properties containing customizable properties
     * @param propertyName the name of the property
     * @param defaultV default value of the property
     * @param opts the array of string, representing possible options 
     * to choose a value from
     */
    public ChoiceProperty(Properties props, String propertyName, 
                          String defaultV, String[] opts) {
	// Uses the three-argument base constructor, so the layout is LEFT.
	super(props, propertyName, defaultV);
	this.options = opts;
    }
    
    /**
     * Constructor for the object to be included into window
     * Orientation can request both label and component to be in vertical or 
     * horisontal boxlayout
     * @param props properties containing customizable properties
     * @param caption the label of the UI
     * @param propertyName the name of the property
     * @param opts the array of string, representing possible options 
     * to choose a value from
     * @param orientation the orientation of the UI
     *         CaptionProperty.RIGHT - horizontal layout
     *                                property component to the left of the label
     *         CaptionProperty.LEFT  - horizontal layout
     *                                property component to the right of the label
     *         CaptionProperty.BOTTOM - vertical layout
     *                                property component is on top of the label
     *         CaptionProperty.TOP   - vertical layout
     *                                property component is below the label 
     *                                
     */
    public ChoiceProperty(Properties props, String caption, 
                          String propertyName, String[] opts, 
                          int orientation) {
        super(props, caption, propertyName, orientation);
        options = opts;
    }

    public void addItemListener(ItemListener itemListener) {
        if (choice != null) {
            choice.addItemListener(itemListener);
        }
    }

    /**
     * Sets the list of Strings (options) allowed for this property
     * @param items list of new options
     */
    public void updateItems(String[] items) {
        if (choice == null || items == null) { 
            return; 
        }
        // Replaces only the items shown. The options field is unchanged, so a later createUI
        // starts from the original list again.
        choice.removeAllItems();
        for (int i = 0; i < items.length; ++i) {
            choice.addItem(items[i]);                
        }
    }

    /**
     * Creates the AWT choice for this property
     */
    public Component createUI() {
	// Each call builds a new combo box. Listeners added to an earlier one are not carried over.
	choice = new JComboBox(options);
	return insertComponent(choice);
    }

    /**
     * Set the value on the UI, so it represents the property
     */
    public void setValue(String value) {
	if (value != null) {
	    // On a non-editable combo box, a value that is not in the list leaves the selection
	    // unchanged.
	    choice.setSelectedItem(value);
	}
    }

    /**
     * Get a string representaion of the property value
     * @return property value, as a string
     */
    public String getValue() {
	// Requires a selected item. An empty list yields null here.
	return choice.getSelectedItem().toString();
    }

    public void setVisible(boolean v) {
	// Hides the enclosing box as well, so the colon label and gap disappear too.
	choice.setVisible(v);
        super.setVisible(v);
    }
}
