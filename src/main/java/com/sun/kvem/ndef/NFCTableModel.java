package com.sun.kvem.ndef;

import javax.swing.table.DefaultTableModel;

/**
 * This class overrides the DefaultTableModel and adds capability to
 * make cell uneditable.
 *
 */
public class NFCTableModel extends DefaultTableModel {
    /**
     * false - content of "Tag" cell is uneditable 
     */
    public boolean isModEnable;

    public NFCTableModel() {
        super();
    }

    /**
     * A single flag governs every cell, not only the Tag cell. The field starts false, so nothing
     * is editable until setModEnable(true) is called.
     */
    public boolean isCellEditable(int row, int column) {
        if (!isModEnable)
            return false;
        return true;
    }

    /**
     * This method is used to set flag to make tag content editable
     *
     * @param bool true if the content of the Tag Panel is editable
     */
    public void setModEnable(boolean bool) {
        isModEnable = bool;
    }

     /**
     * This method is used to check if content of the Tag Panel is editable
     *
     */
    public boolean setModEnable() {
        return isModEnable;
    }

} /* end of class NFCTableModel */
