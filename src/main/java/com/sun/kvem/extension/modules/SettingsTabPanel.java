package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.DataNotValidException;

import java.awt.Dialog;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * One tab of a settings dialog. initialize is given the dialog and its display properties.
 * saveChanges applies the edits, and validateData reports invalid input with
 * DataNotValidException.
 */
public interface SettingsTabPanel
{
    /**
     * Tab Name
     */
    public String getTabName();
    
    /**
     * Tab Icon Name, null for no icon
     */
    public String getTabIconName();

    /**
     * The Panel that goes in the tab
     */
    public JPanel getPanel();
    
    /**
     * Do initialization stuff
     *
     */
    public void initialize(Dialog d, Properties displayProperties);

    /**
     * Tells whether the settings have been changed
     *
     */
    public boolean hasChanged();
    
    /**
     * Do the Changes requested
     *
     */
    public void saveChanges();
    
    /**
     * Validate the data
     */
    public void validateData() throws DataNotValidException;
}
