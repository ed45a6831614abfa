/*
 * Adds the memory monitor to the toolkit: a preference checkbox that enables it, a utility that
 * opens a saved memory session file in a MemoryMonitor, and an emulator listener. When execution
 * starts with the monitor enabled, the listener passes the emulator window's title to
 * MemoryListener. When execution ends outside JAM mode with the monitor enabled, it stops
 * MemoryListener. Both checks read the kvem.memory.monitor.enable and jammode properties at each
 * event.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.Screen;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.EmulatorEvent;
import com.sun.kvem.extension.EmulatorListener;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.memorymon.MemoryListener;
import com.sun.kvem.memorymon.MemoryMonitor;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.InvisibleProperty;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Extension module for the memory monitor
 */
public class MemoryExtension extends SimpleExtension {
    /**
     * Handed to the file chooser together with defaultDir, the session directory under
     * ToolkitDirs.SESSION.
     */
    private File currentFile = null; 
    private File defaultDir = new File(ToolkitDirs.SESSION);

    public final static String CMD_OPEN = "open";
    public MemoryExtension(ExtensionModuleManager emm) {
        super(emm);
        // The listener reacts to every emulator execution, not only to sessions opened through
        // viewFile.
        emm.addEmulatorListener(new MemoryExtensionListener());
        String label = ToolkitResources.getString("MEMORY_EXT.LABEL");
        addUtility(label, getIcon("MemoryMonitorIcon.png"), "viewFile", 
                        ToolkitResources.getString("MEMORY_EXT.LABEL_SHORTCUT"));
    }

    public String getName() {
        return ToolkitResources.getString("MEMORY_EXT.NAME");
    }

    public String getLabel() {
        return ToolkitResources.getString("MEMORY_EXT.LABEL");
    }
    
    public int getMnemonic() { 
        return ToolkitResources.getString("MEMORY_EXT.LABEL_SHORTCUT").charAt(0);
    }
    
    public String getDescription() {
        return ToolkitResources.getString("MEMORY_EXT.DESC");
    }

    public void viewFile() {
        SmartFileChooser fileChooser = new SmartFileChooser(currentFile, defaultDir); 
        // Only files with the memory session extension are listed, because the all-files filter is
        // turned off.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addExtFilter(MemoryMonitor.MEMORY_SESSION_FILE_EXT, 
                                ToolkitResources.getString("MEMORY_FILE_FILTER_DESC"));

        int ret = fileChooser.showOpenDialog(null);

        if (ret == JFileChooser.APPROVE_OPTION) {
            File selFile = fileChooser.getSelectedFile();
            try {
                // The monitor is constructed for its own effect. Any exception, not only an I/O
                // one, is reported as a corrupted file in a dialog over the chooser.
                new MemoryMonitor(selFile);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(fileChooser, 
                        ToolkitResources.getString("CORRUPTED_FILE"), 
                        ToolkitResources.getString("NETMON_ERROR_TITLE"), 
                        JOptionPane.ERROR_MESSAGE);
            } 
                    
        } 
    }

    protected EditableProperty[] createPropertyEditors(Properties properties) {

        BooleanProperty memmon = new BooleanProperty(properties, 
                        ToolkitResources.getString("MEMORY_EXT.ENABLE"), 
                        "kvem.memory.monitor.enable");

        // jammode has no editor UI; it sits last so createGUI can skip it.
        InvisibleProperty jammode = new InvisibleProperty(properties, "jammode");

        EditableProperty[] ret = new EditableProperty[2];
        ret[0] = memmon;
        ret[1] = jammode;
 
        return ret;
    }

    protected void createGUI(Container contPane, EditableProperty[] editors) {
        Box vb = Box.createVerticalBox();
        // Stops before the last editor, the invisible jammode property, so only the enable
        // checkbox is shown. Any added editor must keep the invisible one last.
        for (int i = 0; i < editors.length - 1; i++) {
            vb.add(editors[i].createUI());
        }

        contPane.add(vb, BorderLayout.CENTER);
    }
    
    /**
     * Returns the properties field inherited from the superclass, which the listener reads at each
     * event.
     */
    private Properties getProperties() {
        return properties;
    }
    
    protected java.awt.Frame findDeviceFrame() {
        // The emulator frame is the window holding the Screen component; the cast requires that
        // window to be a Frame.
        return (java.awt.Frame) javax.swing.SwingUtilities.windowForComponent(
                Screen.getInstance().getComponent());
    }
    
    private class MemoryExtensionListener implements EmulatorListener {
        public MemoryExtensionListener() {}
        public void sessionStarted(EmulatorEvent evt) {}
        public void sessionEnded(EmulatorEvent evt) {}
        /**
         * Boolean.valueOf yields false for a missing value or any text other than true, ignoring
         * case, so the title is recorded only for an enabled monitor.
         */
        public void executionStarted(EmulatorEvent evt) {
            
            // only when the memory monitor is enabled
            boolean memEnable = Boolean.valueOf(getProperties().getProperty(
                    "kvem.memory.monitor.enable")).booleanValue();
            
            if (memEnable) {
                java.awt.Frame frame = findDeviceFrame();
                String emuTitle = frame.getTitle();
                
                MemoryListener.setAssociatedEmuTitle(emuTitle);
            }
            
        }
        /**
         * A non-empty jammode value means JAM mode, and then the monitor keeps listening across
         * executions. With jammode empty and the enable property true, stopListening runs.
         */
        public void executionEnded(EmulatorEvent evt) { 
            // check if it is in JAM mode
            boolean enabled = !getProperties().getProperty("jammode").equals("");
            
            // disabled, ensure it will not be running
            boolean memEnable = Boolean.valueOf(getProperties().getProperty(
                    "kvem.memory.monitor.enable")).booleanValue();
            
            // only stop if not in JAM mode
            // and the memory monitor is enabled.
            if (!enabled && memEnable)
                MemoryListener.stopListening();
            
        }
        public void midletStarted(EmulatorEvent evt) {}
        public void midletEnded(EmulatorEvent evt) {}
             
    }
}
