package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Properties;

import javax.swing.Box;

/**
 * Displays and allows the user to edit the option preferences.
 */
public class TraceExtension extends SimpleExtension {
    /**
     * Construct a TraceExtension that can edit a set of perferences
     *
     * @param emm the ExtensionModuleManager which holds this module.
     */
    public TraceExtension(ExtensionModuleManager emm) {
        // This module has no actions of its own, only the tracing preferences below.
        super(emm);
    }

    /**
     * Return the name of this extension module. This should be
     * the same name that could be used to retrieve the extension
     * module using the findExtension() method of the taken
     * ExtensionModuleManager.
     *
     * @return the name of this this extension module.
     */
    public String getName() {
        return "Tracing Extension";
    }

    /**
     * Return the label for this extension module. The label is displayed
     * when presenting the extension to the user.
     *
     * @return the label for use when displaying this extension to the user.
     */
    public String getLabel() {
        return ToolkitResources.getString("TRACE_LABEL");
    }

    public int getMnemonic() {
        // The first character of the resource string is the mnemonic. An empty string throws
        // StringIndexOutOfBoundsException.
        return ToolkitResources.getString("TRACE_LABEL_SHORTCUT").charAt(0);
    }

    /**
     * Return the description for this extension module. The description should
     * be a few sentences describing the purpose of the module.
     *
     * @return the description for this extension module.
     */
    public String getDescription() {
        return "Enables configuration the CLDC tracing options";
    }

    /**
     * Create the property editors that allow for configuration of this module.
     *
     * @param preferences the preferences that will be modified by this module.
     */
    protected EditableProperty[] createPropertyEditors(Properties preferences) {
        // The array order is the display order, because createGUI adds every editor top to bottom.
        // Each key holds a boolean flag.
        return new EditableProperty[]{
            /*
             * "kvem.trace.*" preference keys turn on GC, class loading,
             * exceptions and calls tracing.
             */
            new BooleanProperty(preferences,
                    ToolkitResources.getString("TRACE_GC"), "kvem.trace.gc"),

            new BooleanProperty(preferences,
                    ToolkitResources.getString("TRACE_CLASS"),
                    "kvem.trace.class"),

            new BooleanProperty(preferences,
                    ToolkitResources.getString("TRACE_EXCEPTIONS"),
                    "kvem.trace.exceptions"),

            new BooleanProperty(preferences,
                    ToolkitResources.getString("TRACE_CALLS"),
                    "kvem.trace.calls"),
        };
    }

    /**
     * Construct and add the components of this extension to the preferences
     * dialog.
     *
     * @param baseContainer the frame basic components will be added to.
     */
    protected void createGUI(Container baseContainer,
                             EditableProperty[] editors) {
        // add the Tracing options
        Box box = Box.createVerticalBox();

        // Every editor is laid out, so a new BooleanProperty added to the array needs no layout
        // change here.
        for (int i = 0; i < editors.length; i++) {
            box.add(editors[i].createUI());
        }

        // The box goes at the top of the base container, leaving the remaining space below it
        // empty.
        baseContainer.add(box, BorderLayout.NORTH);
    }
}
