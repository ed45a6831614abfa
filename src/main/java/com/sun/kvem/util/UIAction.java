package com.sun.kvem.util;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/*
 * This is an abstract class that is used with Swing Actions. This
 * allows for an easy way to associate icons, tool tips, accelerator
 * keys, and mnemonics to actions.
 */
 
abstract public class UIAction extends AbstractAction {
    
    /**
     * Creates an UIAction
     * 
     * @param name label to be displayed
     * @param icon icon to be displayed
     * @param tip short description of the action
     * @param mnemonic mnemonic key for keyboard shortcut (convertin imlicitely to int)
     * @param accel accelerator key to be displayed (optional)
     * @param enable initiali enabe state
     */
    public UIAction(String name, Icon icon, String tip, char mnemonic, KeyStroke accel, boolean enable) {

        // The tool tip is stored as SHORT_DESCRIPTION, and a null accel simply leaves the action
        // without an accelerator.
        super(name, icon);
        putValue(Action.SHORT_DESCRIPTION, tip);
        putValue(Action.MNEMONIC_KEY, new Integer(getMnemonic(mnemonic)));
        putValue(Action.ACCELERATOR_KEY, accel);
        setEnabled(enable);
    }
    

    /**
     * Converts charater to mnemonic key code
     * @param c character to be converted
     */
    public static int getMnemonic(char c) {
        // Lower-case letters are converted to upper case because key codes for letters use the
        // upper-case values; for example, 'f' becomes 'F' (70). Other characters pass through
        // unchanged.
        int mnemonic = c;
        if (mnemonic >= 'a' && mnemonic <= 'z') {
            mnemonic -= 'a' - 'A';
        }
        return mnemonic;
    }

    /**
     * Returns a clone of this UIAction
     */ 
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ce) {
            // AbstractAction implements Cloneable, so this null branch is only a guard.
            return null;
        }
    }
}
