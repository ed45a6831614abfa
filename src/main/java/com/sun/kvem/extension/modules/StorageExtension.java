package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.NumberProperty;
import com.sun.kvem.preferences.StringProperty;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A simple extension provides preference settings
 * for storage-related defaults, such as 
 * the root directory for the storage subsystem.
 */
public class StorageExtension extends SimpleExtension {

    /**
     * Indices 2 and 4 are separate "KB" labels, because one component cannot be added to the panel
     * twice.
     */
    private static ResourceLabel[] labels = {
        new ResourceLabel("STORAGE_ROOT"),
        new ResourceLabel("STORAGE_SIZE"),
        new ResourceLabel("KB"),
        new ResourceLabel("HEAP_SIZE"),
        new ResourceLabel("KB")
    };

    /**
     * Constructor called by ExtensionModuleManager.
     */
    public StorageExtension(ExtensionModuleManager owner) { 
        super(owner); 
    }

    /**
     * Get a human-readable name for this extension
     */
    public String getName() {
        return "Storage Extension";
    }

    /**
     * Get a short label for this extension
     */
    public String getLabel() {
        return ToolkitResources.getString("STORAGE_LABEL");
    }

    /**
     * Return the character represented in ToolkitResources
     * by <name>_SHORTCUT.
     */
    public int getMnemonic() {
        return ToolkitResources.getString("STORAGE_LABEL_SHORTCUT").charAt(0);
    }

    /**
     * Get a longer description of this extension
     */
    public String getDescription() {
        return "Enables configuration of the MIDP storage options";
    }

    /**
     * Create editors for the extension's preferences.
     * These should be set to reflect current values in preferences.
     */
    protected EditableProperty[] createPropertyEditors(Properties prefs) {
        // validate() reads entry 0 as the storage root. Heap size must lie between 512 and 65536
        // and storage size must be at least 0.
        EditableProperty[] editors = {
            new StringProperty(prefs, labels[0].getText(),
                          "storage.root"),

            new NumberProperty(prefs, labels[1].getText(),
                          "storage.size", 8, 0, Integer.MAX_VALUE),

            new NumberProperty(prefs, labels[3].getText(),
                          "heap.size", 5, 512, 65536),
            };

        return editors;
    }

    /**
     * Initialize this extension's GUI based on given preferences.  An 
     * ExtensionModuleManager will typically initialize several extension
     * modules and add the components to a tab panel for display at the
     * preferences dialog.
     */
    protected void createGUI(Container parent, EditableProperty[] editors) {

        JPanel panel = new JPanel();
    
        panel.setLayout(new GridBagLayout());
        GridBagConstraints flow = new GridBagConstraints();

        GridBagConstraints c1 = new GridBagConstraints();
        c1.anchor = GridBagConstraints.WEST;
        c1.insets = new Insets(6,6,6,6);
        panel.add(labels[0], c1); // storage root label

        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 1;
        c2.gridy = 0;
        c2.gridwidth = 4;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1;
        c2.insets = new Insets(6,0,6,12);
        panel.add(editors[0].createUI(), c2); // value

        GridBagConstraints c3 = new GridBagConstraints();
        c3.gridx = 0;
        c3.gridy = 1;
        c3.anchor = GridBagConstraints.WEST;
        c3.insets = new Insets(0,6,6,0);
        panel.add(labels[1], c3); // storage size label

        GridBagConstraints c4 = new GridBagConstraints();
        c4.gridx = 1;
        c4.gridy = 1;
        c4.fill = GridBagConstraints.HORIZONTAL;
        c4.insets = new Insets(0,0,6,0);
        panel.add(editors[1].createUI(), c4); // storage size

        // This KB label sits on row 2 next to the heap editor, while labels[4] (c9) sits on row 1
        // next to the storage size editor.
        GridBagConstraints c6 = new GridBagConstraints();
        c6.gridx = 2;
        c6.gridy = 2;
        c6.insets = new Insets(0,2,0,0);
        panel.add(labels[2], c6); // KB

        GridBagConstraints c7 = new GridBagConstraints();
        c7.gridx = 0;
        c7.gridy = 2;
        c7.anchor = GridBagConstraints.NORTHWEST;
        c7.insets = new Insets(0,6,0,0);
        panel.add(labels[3], c7); // VMheap

        GridBagConstraints c8 = new GridBagConstraints();
        c8.gridx = 1;
        c8.gridy = 2;
        c8.fill = GridBagConstraints.HORIZONTAL;
        panel.add(editors[2].createUI(), c8); // VMheap

        GridBagConstraints c9 = new GridBagConstraints();
        c9.gridx = 2;
        c9.gridy = 1;
        c9.insets = new Insets(0,2,6,0);
        panel.add(labels[4], c9); // KB

        parent.add(panel, BorderLayout.NORTH);
    }

    /**
     * Validate user input and throw an exception if data isn't valid
     */
    protected void validate(EditableProperty[] propList) 
                                         throws DataNotValidException {
        String value = propList[0].getValue();

        // An empty or blank root is accepted as it is, with no checks.
        if (value == null || value.trim().equals("")){
            return;
        }

        JComponent component = propList[0].getComponent();

        File root = new File(value);

        // Only relative roots are allowed; an absolute path is rejected before anything touches
        // the filesystem.
        if (root.isAbsolute()) {
            throw new DataNotValidException(component,
                ToolkitResources.getString("NON_RELATIVE_STORAGE"));
        }

        try {
            // Probing with createNewFile() checks that the name is usable: an IOException is
            // reported as forbidden characters and a SecurityException as a lack of permission.
            // A root in folders that do not exist yet is not probed, and the probe file is removed
            // again.
            File parent = root.getAbsoluteFile().getParentFile();
            if ((parent == null || parent.exists()) && root.createNewFile()) {
                root.delete();
            }
        } catch (IOException e) {
            throw new DataNotValidException(component,
                ToolkitResources.getString("FORBIDDEN_CHAR_STORAGE"));
        } catch (SecurityException e) {
            throw new DataNotValidException(component,
                ToolkitResources.getString("NO_PERMISSION_STORAGE"));
        }
  
        // remove '\' if it's at the end of the path
        while (value.endsWith("\\")){
            propList[0].setValue(value.substring(0, value.length()-1));
            value = propList[0].getValue();
        }
    }
}
