/*
 * Contract for each device editor: it supplies configuration and utility panels, validates and
 * applies edits, and hides named components.
 */
package com.sun.kvem.preferences;

import javax.swing.JPanel;

public interface PreferencesUI {
    public JPanel getConfigPanel();
    public String getName();
    public JPanel getUtilPanel();
    boolean isDataValid(); 
    boolean updatePrefs();
    void setVisibleComponents(String[] components, boolean visible);
}
