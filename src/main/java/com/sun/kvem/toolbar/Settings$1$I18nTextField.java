/*
 * A fifteen-column text field that holds a settings reference and an initial string.
 */
package com.sun.kvem.toolbar;

import java.awt.Dimension;

import javax.swing.JTextField;

class Settings$1$I18nTextField 
    extends JTextField {
    private final Settings settings;

    Settings$1$I18nTextField(Settings settings,String s)
    {
	super(15);
	this.settings = settings;
	// The size is measured before setText, so the initial text cannot enlarge the field.
	Dimension  d = getPreferredSize();
	setText(s);
	setPreferredSize(d);
    }
}
