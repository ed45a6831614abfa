package com.sun.kvem.extension.modules;

import javax.swing.Icon;

public interface Utility {
    /**
     * Returns the label to use in the toolbar and the menu.
     *
     * @return the label to use in the toolbar button and the menu.
     */
    public String getLabel();
    
    /**
     * May be null. Renderers then fall back to a placeholder icon.
     */
    public Icon getIcon();
    
    /**
     * Returns the name of the method that will be invoked when this
     * utility is Acted in the GUI.
     *
     * @return the name of the method to call for executing this utility.
     */
    public String getMethod();
    
    /**
     * Returns the mnemonic to use this menu item.
     *
     * @return the mnemonic, or <code>null</code> if no mnemonic is used.
     */
    public String getMnemonic();
    
    /**
     * Returns the cell renderer
     *
     * @return the cell renderer
     */
    public UtilityRenderer getRenderer();
    
    /**
     * Calls the specified utility method.
     */
    public void call();
}
