/*
 * Lets the user switch MIDP profiling on for emulator runs and open saved profiler session files.
 * The constructor registers a ProfilerListener for execution events and adds a utility entry whose
 * action string matches the public viewFile method. When a run starts, the listener reads the
 * enable, show-system and jammode properties and may create and register a ProfView. When the run
 * ends, it either passes the output file name to that viewer or deregisters it. The listener reads
 * its settings from the same properties that the editors from createPropertyEditors hold.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.Screen;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.EmulatorEvent;
import com.sun.kvem.extension.EmulatorListener;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.InvisibleProperty;
import com.sun.kvem.profiler.ProfView;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class ProfileExtension extends SimpleExtension {
    
    public ProfileExtension(ExtensionModuleManager manager) {
        
        super(manager);
        // The listener is registered at construction, so it receives execution events for every
        // later run.
        manager.addEmulatorListener(new ProfilerListener());
        
        addUtility(
                ToolkitResources.getString("PROFILER_EXT.OPEN_SESSION"),
                getIcon("ProfilerIcon.png"),
                "viewFile",
                ToolkitResources.getString("PROFILER_EXT.OPEN_SESSION_SHORTCUT")
                );
        
    }
    
    public String getName() {
        return ToolkitResources.getString("PROFILER_EXT.NAME");
    }
    
    public String getLabel() {
        return ToolkitResources.getString("PROFILER_EXT.LABEL");
    }
    
    public int getMnemonic() {
        return ToolkitResources.getString("PROFILER_EXT.LABEL_SHORTCUT").charAt(0);
    }
    
    public String getDescription() {
        return "Enables configuration of the MIDP profiling options";
    }
    
    public void viewFile() {
        
        // The chooser opens in the session directory and offers only the "prf" filter, because the
        // accept-all filter is turned off.
        File userDir = new File(ToolkitDirs.SESSION);
        SmartFileChooser fc = new SmartFileChooser(null, userDir);
        fc.setAcceptAllFileFilterUsed(false);
        fc.addExtFilter("prf", ToolkitResources.getString("PROFILER_FILE_FILTER_DESC"));

        int result = fc.showOpenDialog(null);

        if (result == JFileChooser.APPROVE_OPTION) {
            String selected = fc.getSelectedFile().toString();
            if (selected.equals("")) {
                throw new RuntimeException("The profiler output file is not specified");
            }
            
            // Boolean.valueOf returns false for a missing or non-"true" value, so system entries
            // stay hidden unless the property is exactly "true" ignoring case.
            boolean showSystem = Boolean
                .valueOf(getProperties().getProperty("kvem.profiler.showsystem"))
                .booleanValue();
            
            new ProfView(showSystem).startFromExtension(selected);
        }
        
    }
    
    protected EditableProperty[] createPropertyEditors(Properties props) {
        BooleanProperty enabled = new BooleanProperty(
                props, ToolkitResources.getString("PROFILER_EXT.ENABLE"),
                "kvem.profiler.enable");
        BooleanProperty showSystem = new BooleanProperty(
                props, ToolkitResources.getString("PROFILER_EXT.SHOW_SYSTEM"),
                "kvem.profiler.showsystem");
        // showSystem follows the enabled state of the profiler checkbox.
        enabled.addDisableDependent(showSystem);
        
        // Output file and jammode have no visible editor but are still kept in the properties,
        // where ProfilerListener reads them.
        InvisibleProperty outFileProp = new InvisibleProperty(props, "kvem.profiler.outfile");
        InvisibleProperty jamModeProp = new InvisibleProperty(props, "jammode");
        return new EditableProperty[] { enabled, showSystem, outFileProp, jamModeProp};
    }
    
    /**
     * Only the two checkboxes are shown, placed with BorderLayout constraints, so cont is expected
     * to use a BorderLayout.
     */
    protected void createGUI(Container cont, EditableProperty[] editors) {
        cont.add(editors[0].createUI(), BorderLayout.NORTH);
        cont.add(editors[1].createUI(), BorderLayout.SOUTH);
    }
    
    private Properties getProperties() {
        return properties;
    }
    
    private class ProfilerListener implements EmulatorListener {
        
        /**
         * Set only when a profiled run starts, and cleared when that run ends.
         */
        ProfView viewer;
        
        public void sessionStarted(EmulatorEvent evt) {
            // Not used
        }
        
        public void sessionEnded(EmulatorEvent evt) {
            // Not used
        }
        
        public void executionStarted(EmulatorEvent evt) {
            boolean enabled = Boolean.valueOf(getProperties().getProperty("kvem.profiler.enable"))
            .booleanValue();
            boolean showSystem = Boolean.valueOf(getProperties().getProperty("kvem.profiler.showsystem"))
            .booleanValue();
            // Any non-empty "jammode" value means jam mode, and profiling is skipped in that mode.
            boolean jamMode = !(getProperties().getProperty("jammode").equals("")) ? true : false;
            if (!jamMode && enabled) {
                // The viewer is labelled with the title of the frame that holds the emulator
                // screen.
                viewer =  new ProfView(showSystem, findDeviceFrame().getTitle());
                viewer.register();
            }
        }
        
        public void executionEnded(EmulatorEvent evt) {
            if (viewer != null) {
                String fileName = getProperties().getProperty("kvem.profiler.outfile");
                // Without an output file name the viewer is only deregistered; otherwise it is
                // handed the file name.
                if (fileName == null || fileName.equals("")) {
                    viewer.deregister();
                } else {
                    viewer.start(fileName);
                }
                // Cleared so that the next run starts without a viewer from this one.
                viewer = null;
            }
        }
        
        public void midletStarted(EmulatorEvent evt) {
            // Not used
        }
        
        public void midletEnded(EmulatorEvent evt) {
            // Not used
        }
        
    }
    
    /**
     * Finds the window that contains the emulator screen component and casts it to Frame.
     */
    protected Frame findDeviceFrame() {
        return (Frame)SwingUtilities.windowForComponent(
                Screen.getInstance().getComponent());
    }
}
