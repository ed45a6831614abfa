/*
 * Registers a toolkit utility entry that opens the GCD creator window. The constructor passes a
 * localized label, an icon, a localized shortcut and the method name "showConsoleTerminal" as text
 * to addUtility, so that string has to keep matching the method below. The class offers no
 * preference editors and builds no preference GUI.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.gcdcreator.GcdUI;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Container;
import java.util.Properties;

public class GCDCreatorExtension extends SimpleExtension {

    public GCDCreatorExtension(ExtensionModuleManager exmm) {
        super(exmm);
        addUtility(ToolkitResources.getString("GCD_CREATOR"),
                getIcon("GCD_Creator.png"),
                "showConsoleTerminal", ToolkitResources.getString("GCD_CREATOR_SHORTCUT"));
    }

    @Override
    public String getName() {
        return "GCD Creator Extension";
    }

    @Override
    public String getLabel() {
        return ToolkitResources.getString("GCD_CREATOR_LABEL");

    }

    @Override
    public int getMnemonic() {
        // charAt(0) takes the first character of the localized resource as the mnemonic, and it
        // throws StringIndexOutOfBoundsException if that resource is empty.
        return ToolkitResources.getString("GCD_CREATOR_LABEL_SHORTCUT").charAt(0);
    }

    @Override
    public String getDescription() {
        return "GCD File Creator Utility ";
    }

    @Override
    protected EditableProperty[] createPropertyEditors(Properties preferences) {
        // Returning null means this page has no preferences, and createGUI below adds nothing.
        return null;
    }

    @Override
    protected void createGUI(Container contentPane, EditableProperty[] propertyEditors) {
    }
    
    /**
     * Each call builds and shows a new GcdUI window, and windows that are already open are not
     * reused.
     */
    public void showConsoleTerminal(){
        GcdUI gcd = new GcdUI();
        gcd.setVisible(true);        
    }
}
