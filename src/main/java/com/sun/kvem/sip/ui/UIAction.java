/*
 * Base action that stores label, icon, tooltip, mnemonic, accelerator and initial enabled state in
 * one constructor; subclasses supply actionPerformed.
 */
package com.sun.kvem.sip.ui;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Utility class extending AbstractAction.
 */
public abstract class UIAction extends AbstractAction  {

    public UIAction(String text, Icon icon, String desc, 
            char mnemonic, KeyStroke accelerator, boolean enabled) {
        super(text, icon);
        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, new Integer(getMnemonic(mnemonic)));
        putValue(ACCELERATOR_KEY, accelerator);
        setEnabled(enabled);
    }

    /**
     * Converts lowercase ASCII letters 97 to 122 to uppercase key codes; for example, 'c' (99)
     * becomes 67, which is KeyEvent.VK_C. Other characters pass through unchanged.
     */
    public static int getMnemonic(char mnemonic) {
        int mn = (int)mnemonic;
        if (mn >= 97 && mn <= 122) {
            return mn - 32;
        } else {
            return mn;
        }
    }
    
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return null;
    }
    
    
}
