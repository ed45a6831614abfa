package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.util.ToolkitResources;

/**
 * Extension installer for JSR-82 configuration properties.
 */
public final class JSR082Extension extends ExtensionModuleComposition {

    /**
     * Creates the extension module managed by the manager specified.
     * @param manager the extension module manager to include this
     * module in.
     */
    public JSR082Extension(ExtensionModuleManager manager) {
        // The composition bundles the OBEX and Bluetooth modules, in that order, both created with
        // the same manager as this one.
        super(manager, new ExtensionModule[]{new ObexExtension(manager), new BluetoothExtension(manager)});
    }

    /**
     * Get the name of the extension module for internal
     * reference.
     * @return module name
     */
    public String getName() {
        return ToolkitResources.getString("JSR082_EXT.NAME");
    }

    /**
     * Get the name of the extension module for presentation in
     * the GUI. Localized.
     * @return module label
     */
    public String getLabel() {
        return ToolkitResources.getString("JSR082_EXT.LABEL");
    }

    /**
     * Get the mnemonic associated with the extension module label.
     * @return a unicode keyboard entry
     */
    public int getMnemonic() {
        // The mnemonic is the first character of the shortcut resource.
        return ToolkitResources.getString("JSR082_EXT.SHORTCUT").charAt(0);
    }

    /**
     * Get the description of the extension module.
     * @return localized description describing functionality of the module
     */
    public String getDescription() {
        return ToolkitResources.getString("JSR082_EXT.DESCRIPTION");
    }
}
