/*
 * Defines what each device's preferences provide to the Preferences window: panels to show,
 * validation, an update that reports whether anything changed, and hiding of named components.
 */
package com.sun.kvem.preferences;

import com.sun.kvem.extension.ExtensionModule;

import javax.swing.JPanel;

/**
 * Interface of a PreferencesUI.
 */
public interface PreferencesUI {
    public String getName();
    public boolean isDataValid();
    public boolean updatePrefs();
    public JPanel getConfigPanel();
    public ExtensionModule[] getModules();
    public JPanel getUtilPanel();
    public JPanel getNavigationPanel();

    public void setVisibleComponents(String[] components, boolean state);
}
