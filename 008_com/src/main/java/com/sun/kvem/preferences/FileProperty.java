package com.sun.kvem.preferences;

import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * A property that allows a file path to be selected.
 * 
 */
public class FileProperty extends CaptionedProperty {
    /**
     * Text field to select the file name
     */
    private JTextField text;

    /**
     * Number of characters in the text field
     */
    private static final int FIELD_WIDTH = 20;

    /**
     * Button to browse for a file.
     */
    private JButton button;

    /**
     * Container for the JTextField and JButton.
     */
    private Container container;

    /**
     * Allows the choice of a file.
     */
    private final JFileChooser chooser;

    /**
     * Create a FileProperty EditableProperty with the given
     * properties object, name, and preferences key.
     *
     * @param properties Property objects that place are linked to this editable property.
     * @param name Name of the property.
     * @param key The key within the properties object.
     * @param chooser A JFileChooser to choose the file to store in the property.
     */
    public FileProperty(Properties properties, String name, String key, JFileChooser chooser) {
	// The chooser is shared and kept, so its directory and state persist across browses.
	super(properties, name, key);
	this.chooser = chooser;
    }

    /**
     * Create this GUI component.
     *
     * @return The text field and browse button contained inside a Container.
     */
    public Component createUI() {
	// Text field and browse button side by side
	container = Box.createHorizontalBox();

	// 20 columns; this is a display width, not a limit on length.
	text = new JTextField(FIELD_WIDTH);
	container.add(text);

	button = new JButton(ToolkitResources.getString("BROWSE"));
	// The command "browse" maps by name to browse() through ActionReflector.
	button.setActionCommand("browse");  // Action
	button.addActionListener(new ActionReflector(this));
	container.add(button);

	// Wraps the box with the caption supplied by CaptionedProperty.
	return insertComponent(container);
    }

    /**
     * Get the underlying graphical component used to edit the property.
     *
     * @return The text field holding the file name.
     */	
    public JComponent getComponent() {
	// Null until createUI has run.
	return text;
    }

    /**
     * Set the value of the text field.
     *
     * @param value Value to set in the text field.
     */
    public void setValue(String value) {
	// setValue and getValue require createUI first, since text is created there.
	text.setText(value);
    }

    /**
     * Get the value of the text field.
     *
     * @return Value of the text field.
     */
    public String getValue() {
	return text.getText();
    }

    /**
     * Request focus for the text field.
     */
    public void requestFocus() {
	text.requestFocus();
	text.selectAll();
    }

    /**
     * Set the visible status of this editable's caption and text/button pair of the file name.
     *
     * @param visible If true, the components of this editable are made visible. If false, this
     * property is invisible.
     */
    public void setVisible(boolean visible) {
	// Hides the field and button, then lets the superclass handle its own parts.
	container.setVisible(visible);
	super.setVisible(visible);
    }

    /**
     * Browse for a file to load the path to in the textfield.
     */
    public void browse() {
	// Starts the chooser at the typed path; an empty field gives an empty File.
	chooser.setSelectedFile(new File(text.getText()));
	// A null approve text leaves the chooser to its own default.
	if (chooser.showDialog(container, null) == JFileChooser.APPROVE_OPTION) {
	    text.setText(chooser.getSelectedFile().toString());
	}
    }
}
