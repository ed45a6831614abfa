package com.sun.kvem.toolbar;

import java.awt.Dimension;

import javax.swing.JTextField;

class I18nTextField extends JTextField {
    private final Settings owner;

    /**
     * The preferred width stays that of an empty 15-column field, so initial text never widens it.
     */
    I18nTextField(Settings owner, String initValStringKey) {
	super(15);	// Magic number...
	this.owner = owner;

	// Stow away the original width
	Dimension dim = getPreferredSize();
	setText(initValStringKey);	// Use original string as display text
	// Restore the original width
	setPreferredSize(dim);
    }
}	// class I18nTextField
