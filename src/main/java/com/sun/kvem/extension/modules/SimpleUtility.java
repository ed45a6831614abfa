/*
 * Descriptor of one utility action: a label, an optional icon and mnemonic, the name of the method
 * to run, and a renderer. The shorter constructors pass nulls to the six-argument one, which
 * replaces a null renderer with a shared default. call() hands the method name to the owning
 * module's callUtility, which finds and runs the method.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.ExtensionModule;

import javax.swing.Icon;

public class SimpleUtility implements Utility
{
    /**
     * One renderer instance is shared by every SimpleUtility created without its own renderer.
     */
    private static final UtilityRenderer rdr = new SimpleUtilityRenderer();

    private Icon icon;
    private ExtensionModule module;
    private String label;
    private String method;
    private String mnemonic;
    private UtilityRenderer renderer;

    public SimpleUtility(ExtensionModule module, String label,
        Icon icon, String method) {
        this(module, label, icon, method, null, null);
    }

    public SimpleUtility(ExtensionModule module, String label,
        Icon icon, String method, String mnemonic, UtilityRenderer renderer) {
        this.module = module;
        this.label = label;
        this.icon = icon;
        this.method = method;
        this.mnemonic = mnemonic;
        this.renderer = renderer;

        if (this.renderer == null) {
            this.renderer = rdr;
        }
    }

    public SimpleUtility(ExtensionModule module, String label,
        String method) {
        this(module, label, null, method, null, null);
    }

    public SimpleUtility(ExtensionModule module, String label,
        String method, String mnemonic) {
        this(module, label, null, method, mnemonic, null);
    }

    public Icon getIcon() {
        return this.icon;
    }

    public String getLabel() {
        return this.label;
    }

    public String getMethod() {
        return this.method;
    }

    public String getMnemonic() {
        return this.mnemonic;
    }

    public UtilityRenderer getRenderer() {
        return this.renderer;
    }

    public void call() {
        // Only the name is stored here. Whether the method exists is checked only when the utility
        // is called.
        module.callUtility(getMethod());
    }

    /**
     * Leaves out the icon and the renderer, and a null mnemonic prints as "null".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Utility: [");
        sb.append(" label="); sb.append(getLabel());
        sb.append(" method="); sb.append(getMethod());
        sb.append(" mnemonic="); sb.append(getMnemonic());
        sb.append(" ]");
        return sb.toString();
    }
};
