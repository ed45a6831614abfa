package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.toolbar.Stubgen;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Container;
import java.awt.Frame;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * A simple extension provides preference settings
 * for Stubgen
 */
 public class StubgenExtension extends SimpleExtension {
    private static final Debug debug = 
        Debug.create(StubgenExtension.class);

    /**
     * Constructor called by ExtensionModuleManager.
     */
    public StubgenExtension(ExtensionModuleManager owner) { 
        super(owner); 
        addUtility(ToolkitResources.getString("STUBGEN.EXTENSION_LABEL"),
                getIcon("StubGeneratorIcon.png"),
                "stubgen");

    }

    /**
     * Get a human-readable name for this extension
     */
    public String getName() {
        return "Database Extension";
    }

    /**
     * Get a short label for this extension
     */
    public String getLabel() {
        return ToolkitResources.getString("STUBGEN_LABEL");
    }

    /**
     * Return the character represented in ToolkitResources
     * by <name>_SHORTCUT.
     */
    public int getMnemonic() {
        return ToolkitResources.getString("STUBGEN_LABEL_SHORTCUT").charAt(0);
    }

    /**
     * Get a longer description of this extension
     */
    public String getDescription() {
        return ToolkitResources.getString("STUBGEN_DESC");
    }

    /**
     * Create editors for the extension's preferences.
     * These should be set to reflect current values in preferences.
     */
    protected EditableProperty[] createPropertyEditors(Properties prefs) {
        // This extension has no preference editors; it only adds the stubgen utility.
        return null;
    }

    /**
     * Initialize this extension's GUI based on given preferences.  An 
     * ExtensionModuleManager will typically initialize several extension
     * modules and add the components to a tab panel for display at the
     * preferences dialog.
     */
    protected void createGUI(Container parent, EditableProperty[] editors) { }

    /**
     * Called by the name "stubgen" registered in the constructor. The Frame is created only to
     * carry the window icon for the Stubgen dialog.
     */
    public void stubgen() {
        Frame frame = new Frame();
        frame.setIconImage(new ImageIcon(
                    ToolkitDirs.LIB + "/images/StubGeneratorIcon.png") .getImage());
        new Stubgen(frame, null, false);
    }

 }
