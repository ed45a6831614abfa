package com.sun.kvem.preferences;

import java.awt.Component;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * An EditableProperty that handles String values.
 */
public class StringProperty extends CaptionedProperty  {

    protected static final int DEFAULT_MAX_CHARS = 20;

    protected JTextField text; // The text field that displays the property
    protected int maxChars;

    /**
     * @param pl the Properties object to use for preferences.
     * @param key the key under which the preference is stored.
     * @param label the label to display next to text field.
     */
    public StringProperty(Properties pl, String key, String label) {
	// Without an explicit limit, the field is 20 columns wide. maxChars sets the column width
	// passed to JTextField; it does not cap how much text can be entered.
	this(pl, key, label, DEFAULT_MAX_CHARS);
    }

    /**
     * @param maxChars maximum number of chars allowed in this text field
     */
    public StringProperty(Properties pl, String key, 
			  String label, int maxChars) 
    {
	super(pl, key, label);
	this.maxChars = maxChars;
    }

    public Component createUI() {
        text = new JTextField(maxChars);
	return insertComponent(text);
    }    

    public JComponent getComponent() 
    {	
	return text;
    }

    /**
     * text is created in createUI; value access before that throws NullPointerException.
     */
    public void setValue(String value) 
    {
	text.setText(value);
    }

    public String getValue() {
	return text.getText();
    }

    public void requestFocus() {
	text.requestFocus();
	text.selectAll();
    }

    public void setVisible(boolean vis) {
        text.setVisible(vis);    
	super.setVisible(vis);
    }
}
