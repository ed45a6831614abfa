package com.sun.kvem.preferences;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.EmulatorAction;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.environment.ToolkitFiles;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * Edit action for the emulator's default device. It reads the properties file at
 * ToolkitFiles.EMULATOR_PROPERTIES_PATH and writes back "kvem.device" when OK is pressed.
 */
public class DefaultDeviceWindow implements EmulatorAction {
    public static final String KVEM_PREF_UI = "preferences.ui"; // NOI18N
    /** the default preference class */
    public static final String DEFAULT_PREF = "com.sun.kvem.preferences.ExtensionPreferences"; // NOI18N
    private static final Debug debug = Debug.create(DefaultDeviceWindow.class);
    /**
     * standalone and exitAtEnd are static, so they are shared by every instance. main() sets both
     * and run() sets only standalone. ok() exits only when both are set, and cancel() exits
     * whenever exitAtEnd is set.
     */
    private static boolean standalone = false;
    private static boolean exitAtEnd = false;
    
    private static final File preferencesLocation = new File(ToolkitFiles.EMULATOR_PROPERTIES_PATH);
    
    /** the current device */
    private String defaultDevice;
    
    protected JFrame parentFrame;
    private Window window;
    
    /** whether the preferences changed */
    private boolean preferencesChanged = false;
    
    /** current preferences */
    private PropertiesFile preferences;
    
    /** the ToolkitConfiguration to work on */
    private ProfileConfiguration configuration;
    private JComboBox deviceChoice;
    private String[] devices;
    
    /**
     * If the preferences file cannot be read, the exception is only logged, the configuration
     * is left as passed in and the preferences start empty.
     */
    public DefaultDeviceWindow(JFrame parentFrame, ProfileConfiguration configuration, String[] devices) {
        this.parentFrame = parentFrame;
        this.configuration = configuration;
        try {
            preferences = new PropertiesFile(preferencesLocation);
            this.configuration.setFromProperties(preferences.getPropertiesList());
        } catch (IOException e) {
            debug.exception(1,e);
            // No persistent storage was present: start from an empty property set
            preferences = new PropertiesFile();
        }
        this.devices = devices;
    }
    
    public static void main(String[] args) throws IOException {
        standalone = true;
        exitAtEnd = true;
        ProfileConfiguration configuration = (ProfileConfiguration)new ProfileEnvironment().createConfiguration();
        String[] devices = configuration.getDeviceList();
        
        PropertiesFile preferences = new PropertiesFile(preferencesLocation);
        configuration.setFromProperties(preferences.getPropertiesList());
        
        DefaultDeviceWindow w = new DefaultDeviceWindow(null, configuration, devices);
        w.edit();
    }
    
    /**
     * OK button pressed
     */
    public void ok() {
        preferencesChanged = false;
        // update the configuration object
        String currentDevice = (String) deviceChoice.getSelectedItem();
        // A null selection, or one equal to the saved default, leaves the file contents unchanged
        // and preferencesChanged false.
        if (currentDevice != null && !currentDevice.equals(defaultDevice)) {
            preferences.setProperty("kvem.device", currentDevice); // NOI18N
            preferencesChanged = true;
        }
        
        if(debug.level(4)) {
            Properties p = preferences.getPropertiesList();
            Enumeration en = p.keys();
            while(en.hasMoreElements()) {
                Object key = en.nextElement();
                debug.println(4, key + " - " + p.get(key)); // NOI18N
            }
        }
        // set the preferences from the properties
        this.configuration.setFromProperties(preferences.getPropertiesList());
        // The window is hidden before the file is written, so a slow or failing save does not keep
        // it on screen.
        window.setVisible(false);
        // update the preference file
        save();
        // Only main() sets exitAtEnd, so launching through run() never exits the VM here.
        if ((standalone) && exitAtEnd) {
            System.exit(0);
        }
    }
    
    /**
     * Cancel button pressed
     */
    public void cancel() {
        preferencesChanged = false;
        window.setVisible(false);
        if (exitAtEnd) {
            System.exit(0);
        }
    }
    
    /**
     * Allow the user to edit preferences
     */
    public boolean edit() {
        // set the preferences properties
        Properties props = preferences.getPropertiesList();
        // The in-memory configuration is copied into the properties before createUI(), which seeds
        // the combo box from "kvem.device". Reversing these steps would show a stale device.
        configuration.setIntoProperties(props);
        preferences.setPropertiesList(props);
        createUI();
        
        preferencesChanged = false;
        window.setVisible(true);
        
        // the above blocks only when the window is a modal dialog
        return preferencesChanged;
    }
    
    /**
     * Save the settings to the preferences file
     */
    private void save() {
        try {
            // The old file is removed before the new stream is opened. Write failures are only
            // printed to standard output, never thrown.
            preferencesLocation.delete();
            OutputStream os = new FileOutputStream(preferencesLocation);
            try {
                preferences.save(os);
                debug.println(3, "DefaultDeviceWindow saved ..."); // NOI18N
            } finally {
                os.close();
            }
        } catch(IOException e) {
            System.out.println("Failed to write to the file " + e.getMessage()); // NOI18N
        }
    }
    
    private void createUI() {
        if(parentFrame != null) {
            // With a parent frame the window is a modal dialog, so edit() blocks until it closes.
            // No close listener is added here, so closing it by the title bar does not call
            // cancel().
            window = new JDialog(parentFrame, true);
            ((JDialog)window).setTitle(ToolkitResources.getString("DEFAULT_DEVICE"));
        } else {
            // Without a parent, a plain frame is used and edit() returns at once. The
            // window-closing handler routes to cancel().
            window = new JFrame(ToolkitResources.getString("DEFAULT_DEVICE"));
            ((JFrame)window).setResizable(false);
            // manage window close on the window
            window.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });
            String iconPath = ToolkitDirs.LIB + "images" + File.separator + "DefaultDeviceSelection_16.png"; // NOI18N
            WindowUtils.setFrameIcon((JFrame)window, iconPath);
        }
        
        AccessibleContext ac = window.getAccessibleContext();
        ac.setAccessibleName("Default Device selection");
        ac.setAccessibleDescription("Select the default device to be used when no other device is specified");
        //this method should be called before the component is instantiated
        // this is only when DefaultDeviceWindow is called as standalone.
        // this  is not done for  main UI
        if ( exitAtEnd )
            WindowUtils.setLookAndFeel() ;
        
        // The saved default is read again from the file on disk, not from preferences. ok()
        // compares the selection with this saved value to decide whether anything changed.
        try {
            PropertiesFile props = new PropertiesFile(preferencesLocation);
            defaultDevice = props.getPropertiesList().getProperty("kvem.device"); // NOI18N
        } catch (IOException e) {
            // keep the previous default device
        }
        
        deviceChoice = new JComboBox(devices);
        // set default selection to the one passed to us
        String current = preferences.getProperty("kvem.device"); // NOI18N
        // The combo box is not editable, so a stored device missing from the devices list leaves
        // the selection unchanged.
        deviceChoice.setSelectedItem(current);
        
        // make drop down wider for better reading
        Dimension d = deviceChoice.getPreferredSize();
        // Widens the preferred width by 30%, for example 200 × 24 becomes 260 × 24.
        d.setSize(d.getWidth()*1.3f, d.getHeight());
        deviceChoice.setPreferredSize(d);
        
        // put it into a panel
        JPanel dbPanel = new JPanel();
        dbPanel.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        dbPanel.setLayout(new BoxLayout(dbPanel, BoxLayout.Y_AXIS));
        {
            JPanel hbox = new JPanel();
            hbox.setLayout(new BoxLayout(hbox, BoxLayout.X_AXIS));
            {
                JLabel label = new JLabel(ToolkitResources.getString("DEFAULT_DEVICE") + ": ");  // NOI18N
                hbox.add(label);
                label.setLabelFor(deviceChoice);
                hbox.add(Box.createHorizontalStrut(4));
                hbox.add(deviceChoice);
            }
            
            JButton okButton = new JButton(ToolkitResources.getString("OK"));
            okButton.setToolTipText(ToolkitResources.getString("OK_HELP"));
            // The OK_SHORTCUT resource must be non-empty, because charAt(0) throws on an empty
            // string.
            okButton.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));
            // This matches the method name ok. The listener added below is an ActionReflector over
            // this object.
            okButton.setActionCommand("ok"); // NOI18N
            okButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            
            JButton cancelButton = new JButton(ToolkitResources.getString("CANCEL"));
            cancelButton.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
            cancelButton.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));
            // This matches the method name cancel, for the same handler.
            cancelButton.setActionCommand("cancel"); // NOI18N
            cancelButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            
            JPanel bottom = new JPanel();
            bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
            {
                // glue everything against the right edge of the panel
                bottom.add(Box.createHorizontalGlue());
                bottom.add(okButton);
                bottom.add(Box.createHorizontalStrut(4));
                bottom.add(cancelButton);
            }
            
            // connect handlers
            ActionReflector handler = new ActionReflector(this);
            okButton.addActionListener(handler);
            cancelButton.addActionListener(handler);
            
            dbPanel.add(hbox);
            dbPanel.add(Box.createVerticalStrut(10));
            dbPanel.add(bottom);
            ((RootPaneContainer)(window)).getContentPane().add(dbPanel,BorderLayout.CENTER);
        }
        window.pack();
        // parentFrame may be null here, as in the standalone case.
        WindowUtils.center(window, parentFrame);
    }
    
    /** Return the name of the action
     * @return the name of the action
     */
    public String getDisplayName() {
        return ToolkitResources.getString("SELECT_DEVICE");
    }
    
    /**
     * Marks the window standalone without setting exitAtEnd, so OK and Cancel only hide it.
     */
    public void run() {
        standalone = true;
        edit();
    }
}
