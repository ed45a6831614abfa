package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
* The Main configuration panel for the platform and others.
*
* <p>The DeviceApiPanel displays all the widgets for the
* following:
* <ul><li>Selected device (platform) name</li>
* <li>Profile selector</li>
* <li>Configuration selector</li>
* <li>Optional configurations</li>
* <li>Additional Device Properties</li></ul>
* </p>
*   
*/
public class DeviceApiPanel extends JPanel implements ApiPanel {
    private static Debug debug = Debug.create(DeviceApiPanel.class);
    
    private JPanel detailPanel; 
    private ButtonGroup profileGroup;
    private ButtonGroup configGroup;
    private JTabbedPane tabbedPane;
    private boolean hasChanged;
    private Hashtable widgets;
    
    private Set profileListeners = new HashSet();
    private Set configListeners = new HashSet();
    
    // Tracks changes in device selection to set defaults, etc.
    private PlatformListener platformListener = new PlatformListener();
    
    // Saved properties for individual platforms
    private Hashtable platformProperties = new Hashtable();
    
    /**
     * The <TT>PlatformListener</TT> handles all updates when a new device
     * is selected.
     */
    class PlatformListener 
    extends Observable 
    implements ActionListener {
        
        /**
         * The order matters. The tabs are rebuilt first, so that observers and loadProperties work
         * against the new widgets. loadProperties then restores any selections saved earlier for
         * this platform over the defaults.
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Setup all of the tabs.
            setupTabsForPlatform(DeviceSettings.getInstance().getPlatformName());
            setChanged();
            notifyObservers();
            loadProperties();
        }
    }
    
    /**
     * Return a handle to the PlatformListener so that this class can be
     * notified if the platform selection changes.
     *
     * @return the <tt>PlatformListener</tt> for this class
     */
    @Override
    public ActionListener getPlatformListener() {
        return platformListener;
    }
    
    /** 
     * The <TT>DependancyListener</TT> class manages and controls all automatic
     * enable and disabling of API selection based on the requirements of 
     * each Optional API.
     */
    class DependancyListener 
    implements ItemListener {
        String [] observables = null;
        String [] observers = null;
        
        /**
         * Creates a new instance of DependancyListener
         * @param observables the observables for this listener
         * @param observers the observers for this listener
         */
        DependancyListener(String [] observables, String [] observers) {
            this.observables = observables;
            this.observers = observers;
            
            for(int i=0; i<observables.length; i++) {
                String [] temp = getCompatibleVersions(observables[i]);
                
                for(int j=0; j<temp.length; j++) 
                    if(widgets.get(temp[j]) != null)
                        ((JToggleButton) widgets.get(temp[j])).addItemListener(this);
            }
        }
        
        /**
         * Handles item state changes.
         *
         * @param evt the <tt>ItemEvent</tt> describing the state change
         */
        @Override
        public void itemStateChanged(ItemEvent evt) {
            debug.println(2, "itemStateChanged: {0}", evt);
            setEnablement();
        }
        
        // Adjust the enablement for all API's maintained by this 
        // DependancyListener.
        void setEnablement() {
            debug.println(2, "setEnablement ...");
            // The observers become enabled only when every observable has at least one compatible
            // version selected (logical AND). With an empty observables array the flag stays true.
            boolean flag = true;
            
            for(int i=0; i<observables.length; i++) 
                flag &= isObservableSelected(observables[i]);
            
            debug.println(2, "flag: " + flag);
            
            for(int i=0; i<observers.length; i++) {
                ((JToggleButton) widgets.get(observers[i])).setEnabled(flag);
                
                // An observer is cleared whenever it is disabled. Re-enabling it later does not
                // restore its earlier selection.
                if(!flag)
                    ((JToggleButton) widgets.get(observers[i])).setSelected(flag);
            }
        }
        
        // Returns true if any compatible version of the api is selected.
        private boolean isObservableSelected(String api) {
            String [] temp = getCompatibleVersions(api);
            
            for(int i=0; i<temp.length; i++) {
                if(widgets.get(temp[i]) != null && ((JToggleButton) widgets.get(temp[i])).isSelected()) 
                    return true;
            }
            
            return false;
        }
        
        // Returns the version number portion of the specified api.  Zero 
        // indicates that the api does not have a version
        private float getVersionNumber(String api) {
            float version = 0;
            
            // APIs can not get any shorter than three.  If it's shorter,
            // there is no version
            if(api.length() < 3)
                return version;
            
            // Only the last three characters are parsed, so a version such as "1.0" or "2.1" is
            // read and a two-digit part such as "10.0" is not. When the suffix does not parse, the
            // result stays 0 and the api counts as unversioned.
            String versionNumber = api.substring(api.length() - 3);
            
            try {
                version = Float.parseFloat(versionNumber);
            }catch(NumberFormatException nfe) {
            }
            
            return version;
        }
        
        private String [] getAllApisFor(String api) {
            if(DeviceSettings.getInstance().isConfiguration(api))
                return DeviceSettings.getInstance().getConfigurations();
            else if(DeviceSettings.getInstance().isProfile(api))
                return DeviceSettings.getInstance().getProfiles();
            else if(DeviceSettings.getInstance().isOptional(api))
                return DeviceSettings.getInstance().getOptionals();
            else
                return null;
        }
        
        /**
         * Expands an API id into every listed API of the same family at the same or a higher
         * version. An id whose last three characters do not parse to a non-zero float is treated
         * as unversioned and matches only itself. Example: for "ABC-1.1" the name prefix is "ABC-"
         * and the version is 1.1; if the family lists "ABC-1.0", "ABC-1.1" and "ABC-2.0", the
         * result is "ABC-1.1" and "ABC-2.0".
         */
        private String [] getCompatibleVersions(String api) {
            float apiVersion = getVersionNumber(api);
            
            if(apiVersion == 0)
                return new String [] {api};
            
            String name = api.substring(0,api.length() - 3);
            // The API must be a configuration, profile or optional; for any other versioned id
            // this returns null and the loop below throws a NullPointerException.
            String [] temp = getAllApisFor(api);
            ArrayList al = new ArrayList();
            
            // Its has a version, so it may be compatible with others
            for(int i=0; i<temp.length; i++) {
                // Check the name
                if(temp[i].startsWith(name)) {
                    // Lastly, check the version 
                    float testVersion = getVersionNumber(temp[i]);
                    
                    // A candidate that shares the prefix but has no parseable version is skipped,
                    // so an unversioned API never satisfies a versioned requirement.
                    if(testVersion != 0 && testVersion >= apiVersion) 
                        al.add(temp[i]);
                }
            }
            
            return (String [])al.toArray(new String[0]);
        }
    }
    
    /**
     * The <TT>ChangeListner</TT> class calls <tt>saveProperties</tt> whenever
     * a change occurs which could potentially modify the project settings.
     */
    class ChangeListener 
    implements ActionListener {
        
        @Override
        public void actionPerformed(ActionEvent e) {            
            // Any click on a profile, configuration, optional or additional widget marks the panel
            // dirty and snapshots the current selections under the current platform name.
            hasChanged = true;
            saveProperties();
        }
    }
    
    /**
     * Creates a new instance of <tt>DeviceApiPanel</tt>
     */
    public DeviceApiPanel() {
        
        // Fisrt, create the UI ...
        createUI();
        
        // Now initialize the values
        initValues();
        
        // Save the settings.  This allows us to switch between toolkits easily.
        saveProperties();
    }
    
    /**
     * Create the ui.  Depending on the
     * resource bundle, this will either be a single panel or a tabbed pane.
     */
    private void createUI() {
        try {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            
            JPanel deviceNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JLabel deviceNameLabel = new JLabel("Selected Device: " 
                + DeviceSettings.getInstance().getPlatformName());
            deviceNamePanel.add(deviceNameLabel);
            
            deviceNameLabel.setFont(new Font("Arial", Font.BOLD, 16));
            
            add(deviceNamePanel);
            
            // Now we create the details panel, which will house the entire 
            // configuration.
            detailPanel = new JPanel();
            detailPanel.setLayout(new BoxLayout(detailPanel, BoxLayout.Y_AXIS));
            detailPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            detailPanel.setMaximumSize(new Dimension(32767,32767));
            
            tabbedPane = new JTabbedPane();
            
            setupTabsForPlatform(DeviceSettings.getInstance().getPlatformName());
            
            add(new JScrollPane(detailPanel));
            add(Box.createVerticalGlue());
        }catch(Exception pce) {
            debug.exception(1, pce);
        }
    }
    
    // Rebuilds the API selection panels for the given platform.
    private void setupTabsForPlatform(String platformName) {
        // Variables
        JPanel temp;
        JPanel panel = null;
        String [] other;
        boolean optionalExists = false;
        
        debug.println(2, "setupTabsForPlatform = {0}", platformName);
        
        // Now, if for some reason the user switched devices then we have
        // to use the selected device in the panels rather than the
        // devicesettings
        String name = platformName;
        
        // A device picked in DevicesPanel takes precedence over the platform name passed in. That
        // name is used for the widget content, while the tab titles still use platformName.
        if(DevicesPanel.getSelectedDeviceName() != null)
            name = DevicesPanel.getSelectedDeviceName();
        
        // Create the container for all widgets
        widgets = new Hashtable();
        
        // We'll share the listener
        ChangeListener cl = new ChangeListener();
        
        // Remove everything from the panel.
        detailPanel.removeAll();
        tabbedPane.removeAll();
        
        // Now we create the panel for the selected API's.
        {
            panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(Box.createVerticalStrut(10));

            
            String [] mandatory = 
            DeviceSettings.getInstance().getMandatoryFor(name);
            
            debug.println(2, "Mandatory = {0}", mandatory);
            
            { // Fill up the profiles panel
                profileGroup = new ButtonGroup();
                JPanel profilesPanel = new JPanel();
                profilesPanel.setLayout(
                new BoxLayout(profilesPanel, BoxLayout.Y_AXIS));
                profilesPanel.setBorder(BorderFactory.createTitledBorder(
                    ToolkitResources.getString("PROFILES")));
                profilesPanel.setMaximumSize(new Dimension(32767, 32767));
                profilesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

                String [] profiles = 
                DeviceSettings.getInstance().getProfilesFor(name);
	
                debug.println(2, "Profiles = {0}", profiles);
                
                // If there are no profiles for this particular device
                if(profiles == null || profiles.length <= 0) {
                    // First, look to see if one of the mandatory profiles
                    // can be add to the profile panel.
                    for(int i = 0; mandatory!=null && i < mandatory.length; i++) {
                        if(DeviceSettings.getInstance().isProfile(mandatory[i])) {
                            profilesPanel.add(new ResourceLabel(mandatory[i]));
                            break;
                        } 
                    }
                }else {
                    // The user has to select from a profile
                    for(int i = 0; i<profiles.length; i++) {
                        JRadioButton temp1 = 
                        new JRadioButton(ToolkitResources.getString(profiles[i]));
                        JLabel temp2 = 
                        new JLabel(ToolkitResources.getString(profiles[i]));
	    
                        widgets.put(profiles[i], temp1);
                        temp1.setActionCommand(profiles[i]);
                        temp1.addActionListener(cl);
                        profileGroup.add(temp1);
                        // The radio button is added to the panel. It is also kept in widgets and
                        // in profileGroup, so selection state is kept.
                        profilesPanel.add(temp1);
                    }
                }
		
                // Attach the registered profile listeners to the new buttons
                for(Iterator i = profileListeners.iterator(); i.hasNext();) 
                    addProfileListener((ActionListener)i.next());
            }
            
            { // Setup the panel for the configurations.
                JPanel configPanel = new JPanel();
                configPanel.setLayout(
                new BoxLayout(configPanel, BoxLayout.Y_AXIS));
                configPanel.setBorder(BorderFactory.createTitledBorder(
                    ToolkitResources.getString("CONFIGURATIONS")));
                configPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                configPanel.setMaximumSize(new Dimension(32767, 32767));
                configGroup = new ButtonGroup();
		
                String [] configurations = 
                DeviceSettings.getInstance().getConfigurationFor(name);
                
                debug.println(2, "Configs = {0}", configurations);
                
                // If there are no Configurations for this particular
                // device ...
                if(configurations == null || configurations.length <= 0) {
                    // First, look to see if one of the mandatory configurations
                    // can be add to the configuration panel.
                    for(int i = 0; mandatory!=null && i < mandatory.length; i++) {
                        if(DeviceSettings.getInstance().isConfiguration(mandatory[i])) {
                            configPanel.add(new ResourceLabel(mandatory[i]));
                            break;
                        } 
                    }
                }else {
                    // The user has to select from a configuration
                    for(int i = 0; i<configurations.length; i++) {
                        JRadioButton temp1 = 
                        new JRadioButton(ToolkitResources.getString(configurations[i]));
                        JLabel temp2 = 
                        new JLabel(ToolkitResources.getString(configurations[i]));
	    
                        widgets.put(configurations[i], temp1);
                        temp1.setActionCommand(configurations[i]);
                        temp1.addActionListener(cl);
                        configGroup.add(temp1);
                        configPanel.add(temp1);
                    }
                }
				
                JPanel profileConfigPanel = new JPanel();
                profileConfigPanel.setLayout(new BoxLayout(profileConfigPanel, BoxLayout.X_AXIS));
				profileConfigPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				profileConfigPanel.setMaximumSize(new Dimension(32767, 32767));
				
				profileConfigPanel.add(profilesPanel);
				profileConfigPanel.add(configPanel);
                
                panel.add(profileConfigPanel);
                
                // Attach the registered configuration listeners to the new
                // buttons
                for(Iterator i = configListeners.iterator(); i.hasNext();) 
                    addConfigListener((ActionListener)i.next());
            }
            
            // Collection to contain mandatory APIs
            Set mandatorySet = new HashSet();
            
            // Look through the mandatory list and add any Optional APIs.
            for(int i = 0; mandatory!=null && i < mandatory.length; i++) {
                // Only mandatory optional APIs are collected here. Mandatory profiles and
                // configurations are shown in their own panels.
                if(DeviceSettings.getInstance().isOptional(mandatory[i]))
                    mandatorySet.add(mandatory[i]);
            }
            
            // Finalize the mandatory portion of the panel by adding cerrtain glue.
            if(mandatorySet.size() > 0) {
                JPanel mandatoryPanel = new JPanel();
                mandatoryPanel.setLayout(new GridLayout(0,2));
                mandatoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                mandatoryPanel.setMaximumSize(new Dimension(32767, 32767));
                mandatoryPanel.setBorder(BorderFactory.createTitledBorder(
                    ToolkitResources.getString("REQUIRED")));
                Iterator i = mandatorySet.iterator();
	    
                while(i.hasNext()) 
                    mandatoryPanel.add(new ResourceLabel((String)i.next()));
                
                panel.add(mandatoryPanel);
                panel.add(Box.createVerticalGlue());
            }
            
            // Now that we're done with the mandatory items, we can add theh optional 
            // APIs
            Box optionalsBox = new Box(BoxLayout.Y_AXIS);
            optionalsBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            optionalsBox.setMaximumSize(new Dimension(32767, 32767));
            
            // Get the groups of optional APIs for this device.
            String [][] dependenciesArray = DeviceSettings.getInstance().getOptionalFor(name);
            debug.println(2, "Optional = {0}", dependenciesArray);
            
            JPanel tempPanel = new JPanel();
            tempPanel.setLayout(new BoxLayout(tempPanel, BoxLayout.Y_AXIS));
            tempPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            tempPanel.setMaximumSize(new Dimension(32767, 32767));
            
            // Add one group of optionals per entry
            for(int i=0; dependenciesArray!=null && i<dependenciesArray.length; i++) {
                // Group with all available optionals.
                String [] group = dependenciesArray[i];
                
                // This will render the radio buttons to show only one
                // from each optional dependency is supported
                // add all of the radio buttons to the button group.
                ButtonGroup bg = new ButtonGroup();
                
                JPanel optionsPanel = new JPanel();
                optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
                
                for(int j = 0; j<group.length; j++) {
                    JRadioButton temp1 = new JRadioButton(getAPIName(group[j]));
                    JLabel temp2 = new JLabel(getAPIName(group[j]));
	    
                    widgets.put(group[j], temp1);
                    temp1.setActionCommand(group[j]);
                    temp1.addActionListener(cl);
                    bg.add(temp1);
                    optionsPanel.add(temp1);
                }
                
                tempPanel.add(optionsPanel);
                optionalExists = true;
            }
            
            if(optionalExists) {
                // Wrap the optionals in the device specification panel
                JPanel specPanel = new JPanel();
                specPanel.setBorder(BorderFactory.createTitledBorder("Device's Specification"));
                specPanel.setLayout(new BoxLayout(specPanel, BoxLayout.Y_AXIS));
                specPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                specPanel.setMaximumSize(new Dimension(32767, 32767));            
                specPanel.add(optionalsBox);
                specPanel.add(tempPanel);
                panel.add(specPanel);
            }
            
            panel.add(Box.createVerticalGlue());
        }
        
        {
            // In the second tab, we create the panel for all software components 
            // that are not required.
            temp = new JPanel();
	    
            other = 
            DeviceSettings.getInstance().getAdditionalFor(name);
            
            // A null additional list leaves this panel empty apart from glue, and it is then never
            // added to the detail panel.
            if(other != null) {     
                debug.println(2, "Additional = {0}", other);
	    
                temp.setLayout(new GridLayout(0,2));
                temp.setAlignmentX(Component.LEFT_ALIGNMENT);
                temp.setMaximumSize(new Dimension(32767, 32767));
                
                for(int i = 0; i<other.length; i++) {
                    JCheckBox temp1 = new JCheckBox(getAPIName(other[i]));
                    widgets.put(other[i], temp1);
                    temp1.setActionCommand(other[i]);
                    temp1.addActionListener(cl);
                    temp.add(temp1);
                }
            }
	    
            temp.add(Box.createGlue());
        }
        
        // Now check the resources for the existence of the Tabbed Pane
        // flag
        if(other != null && other.length > 0) {
            if(Resources.getResources().getBoolean("tabbedPane", false)) {
                // Add the panels to the tabbed pane
                tabbedPane.addTab(platformName.toString(), panel);
                tabbedPane.addTab(ToolkitResources.getString("ADDITIONAL"), temp);
                detailPanel.add(tabbedPane);
            }else {
                detailPanel.add(panel);
                detailPanel.add(temp);
                Border etchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
                panel.setBorder( BorderFactory.createTitledBorder(etchedBorder, platformName.toString()));
                temp.setBorder( BorderFactory.createTitledBorder(etchedBorder, ToolkitResources.getString("ADDITIONAL")));
            }
        }else
            detailPanel.add(panel);
        
        detailPanel.add(Box.createGlue());
        
        // Select the defaults for the device.
        initValues(name);
        
        // Now lets resolve any dependancies that may be in place.
        String [] dependencies = DeviceSettings.getInstance().getDependencies();
        
        debug.println(2, "widgets: {0}", widgets);
        
        for(int i = 0; i<dependencies.length; i++) {
            // Loop through all the dependancies
            String [][] parsedDep = DeviceSettings.getInstance().parseDependency(dependencies[i]);
            ArrayList al1 = new ArrayList();
            ArrayList al2 = new ArrayList();
            
            // And check to see if they are visible
            debug.println(2, "parsed observables: {0}", parsedDep[0]);
            
            // Dependency ids without a widget on this device are dropped, so that listeners only
            // touch visible buttons.
            for(int j=0; j<parsedDep[0].length; j++) 
                if(widgets.get(parsedDep[0][j]) != null)
                    al1.add(parsedDep[0][j]);
            
            debug.println(2, "parsed observers: {0}", parsedDep[1]);
            
            for(int j=0; j<parsedDep[1].length; j++) 
                if(widgets.get(parsedDep[1][j]) != null)
                    al2.add(parsedDep[1][j]);
            
            debug.println(2, "obs: {0}", al1);
            debug.println(2, "deps: {0}", al2);
            
            // If the observer/observable is not visible then the listener
            // won't be needed
            if(al1.size() > 0) {
                DependancyListener dl = 
                new DependancyListener((String[])al1.toArray(new String[0]), 
                (String[])al2.toArray(new String[0]));
                dl.setEnablement();
            }
        }	
        
        updateUI();
    }
    
    // Initialize the radio buttons and the optional flags for any 
    // previously selected API's
    private void initValues() {
        // Get an instance of the project settings.
        ProjectSettings ps = ProjectSettings.getInstance();
        
        // If the project settings has been load then we have to use this as 
        // the source for initialization.
        if(ps.isLoaded()) {
            
            // If the profile was specified then select its button
            if(ps.getProperty("profile") != null) {
                Enumeration e = profileGroup.getElements();
                
                while(e.hasMoreElements()) {
                    JRadioButton temp = (JRadioButton)e.nextElement();
                    
                    if(temp.getActionCommand().equals(ps.getProperty("profile"))) {
                        profileGroup.setSelected(temp.getModel(), true);
                        break;
                    }
                }
            }
            
            if(ps.getProperty("configuration") != null) {
                Enumeration e = configGroup.getElements();
                
                while(e.hasMoreElements()) {
                    JRadioButton temp = (JRadioButton)e.nextElement();
                    
                    if(temp.getActionCommand().equals(ps.getProperty("configuration"))) {
                        configGroup.setSelected(temp.getModel(), true);
                        break;
                    }
                }
            }
            
            for(Enumeration e = widgets.elements(); e.hasMoreElements();) {
                try {
                    JToggleButton tb = (JToggleButton)e.nextElement();
                    
                    debug.println(2, "{0} = {1}", tb.getActionCommand(),
                        ps.getProperty(tb.getActionCommand()));
                    
                    // Set the selected attribute from the project settings only if 
                    // the API is an optional.  Other components do not require 
                    // selection
                    if(DeviceSettings.getInstance().isOptional(tb.getActionCommand()))
                        tb.setSelected(
                        Boolean.valueOf(ps.getProperty(tb.getActionCommand())).booleanValue());
                    
                }catch(ClassCastException cce) {
                    // ok, must be some other type of widget
                }
            }
        }else 
            initValues(DeviceSettings.getInstance().getPlatformName());
    }
    
    /**
     * Initialize the selections to the specified platform defaults.
     */
    public void initValues(String n) {
        // Get the defaults for the platform.
        String [] defaults = 
        DeviceSettings.getInstance().getDefaultsFor(n);
        
        // Every default id must have a widget, otherwise the cast-and-call throws a
        // NullPointerException.
        for(int i = 0; defaults != null && i<defaults.length; i++) 
            ((AbstractButton)widgets.get(defaults[i])).setSelected(true);
        
        // Applying defaults counts as a change even when nothing differs from before.
        hasChanged = true;
    }
    
    
    /**
     * Update the model to reflect what is in the GUI.
     */
    @Override
    public void updateModel() {
        // Create the ProjectSettings properties.
        ProjectSettings ps = ProjectSettings.getInstance();
        
        // The project properties are reset first, so entries from earlier state do not survive
        // this update.
        ps.init();
        
        ps.setProperty("platform", DeviceSettings.getInstance().getPlatformName());
        
        if(profileGroup.getSelection() != null)
            ps.setProperty("profile", profileGroup.getSelection().getActionCommand());
        
        if(configGroup.getSelection() != null)
            ps.setProperty("configuration", configGroup.getSelection().getActionCommand());
        
        DeviceSettings pi = DeviceSettings.getInstance();
        
        // Iterate through the UI widgets and set the corresponding property
        Enumeration e = widgets.elements();
        
        while(e.hasMoreElements()) {
            try {
                JToggleButton tb = (JToggleButton)e.nextElement();
                
                // Only optionals take on values, others are implied to be true.
                if(pi.isOptional(tb.getActionCommand()))
                    ps.setProperty(tb.getActionCommand(), Boolean.toString(tb.isSelected()));
                
            }catch(ClassCastException cce) {
                // ok, must be some other type of widget
            }
        }
    }
    
    /**
     * Whether the user made any changes.
     *
     * @return the status as a boolean
     */
    @Override
    public boolean hasChanged() {
        return hasChanged;
    }
    
    /**
     * Add the specified observer as a platform listener.
     *
     * @param o the listener
     */
    @Override
    public void addPlatformObserver(Observer o) {
    }
    
    /**
     * Add a listener to be called when the profile is changed. This is 
     * used to dynamically set the profile.
     * 
     * @param al the actionlistener to receive action events.
     */
    @Override
    public void addProfileListener(ActionListener al) {
        profileListeners.add(al);
        
        for(Enumeration e = profileGroup.getElements(); e.hasMoreElements();) 
            ((JRadioButton)e.nextElement()).addActionListener(al);
    }
    
    /**
     * Add a listener to be called when the config is changed. This is 
     * used to dynamically set the config.
     * 
     * @param al the actionlistener to receive action events.
     */
    @Override
    public void addConfigListener(ActionListener al) {
        configListeners.add(al);
        
        for(Enumeration e = configGroup.getElements(); e.hasMoreElements();) 
            ((JRadioButton)e.nextElement()).addActionListener(al);
    }
    
    /**
     * Get the currently selected profile. This is used to dynamically
     * set the profile.
     * 
     * @return the profile selected as a String.
     */
    @Override
    public String profileSelected() {
        debug.println(2,"profileSelected>>{0} ; {1}", profileGroup,
                DeviceSettings.getInstance().getProfiles());
        
        return rbSelected(profileGroup, DeviceSettings.getInstance().getProfiles());
    }
    
    /**
     * Get the currently selected configuration. This is used to dynamically
     * set the configuration.
     * 
     * @return the configuration selected as a String.
     */
    @Override
    public String configSelected() {
        
        debug.println(2, "profileSelected>>{0} ; {1}", profileGroup, 
            DeviceSettings.getInstance().getProfiles());
        
        return rbSelected(configGroup, 
            DeviceSettings.getInstance().getConfigurations());
    }
    
    /**
     * Return the selected radio item
     */
    public String rbSelected(ButtonGroup bg, String [] items) {
        // Now, get the selected API
        String value = null;
        
        // A group with buttons but nothing selected yields null. With no buttons, the first item that also
        // appears in the platform's mandatory list is returned, or null if there is none.
        if(bg.getButtonCount() > 0) {
            if(bg.getSelection() != null)
                value = bg.getSelection().getActionCommand();
            debug.println(2, "value = {0}", value);
        }else {
            // No buttons to choose from, must be mandatory
            String platform = DeviceSettings.getInstance().getPlatformName();
            debug.println(2, "platform = {0}", platform);
            String [] mandatory = 
            DeviceSettings.getInstance().getMandatoryFor(platform);
            debug.println(2, "mandatory = {0}", mandatory);
            
            main_loop:
                for(int j = 0; value == null && j<items.length; j++) {
                    // mandatory must not be null here, unlike in setupTabsForPlatform, which
                    // guards against it.
                    for(int i = 0; i<mandatory.length; i++) {
                        if(items[j].equals(mandatory[i])) {
                            value = items[j];
                            break main_loop;
                        } 
                    }
                }
        }
        
        return value;
    }
    
    private String getPlatformNamed(String displayedName) {
        return DeviceSettings.getInstance().getPlatformNamed(displayedName);
    }
    
    // Save UI settings as a set of properties for restoring later.
    private void saveProperties() {
        Properties props = new Properties();
        
        props.setProperty("platform", DeviceSettings.getInstance().getPlatformName());
        
        if(profileGroup.getSelection() != null)
            props.setProperty("profile", profileGroup.getSelection().getActionCommand());
        
        if(configGroup.getSelection() != null)
            props.setProperty("configuration", configGroup.getSelection().getActionCommand());
        
        DeviceSettings pi = DeviceSettings.getInstance();
        
        // Iterate through the UI widgets and set the corresponding property
        Enumeration e = widgets.elements();
        
        while(e.hasMoreElements()) {
            try {
                JToggleButton tb = (JToggleButton)e.nextElement();
                
                // Only optionals take on values, others are implied to be true.
                if(pi.isOptional(tb.getActionCommand()))
                    props.setProperty(tb.getActionCommand(), Boolean.toString(tb.isSelected()));
                
            }catch(ClassCastException cce) {
                // ok, must be some other type of widget
            }
        }
        
        platformProperties.put(DeviceSettings.getInstance().getPlatformName(), props);
    }
    
    // Load an old set of UI settings from a set of Properties.
    private void loadProperties() {
        Properties props = 
        (Properties)platformProperties.get(DeviceSettings.getInstance().getPlatformName());
        
        // Nothing is restored for a platform that has no snapshot, and the defaults stay in place.
        if(props != null) {
            if(props.getProperty("profile") != null) {
                Enumeration e = profileGroup.getElements();
                
                while(e.hasMoreElements()) {
                    JRadioButton temp = (JRadioButton)e.nextElement();
                    
                    if(temp.getActionCommand().equals(props.getProperty("profile"))) {
                        profileGroup.setSelected(temp.getModel(), true);
                        break;
                    }
                }
            }
            
            if(props.getProperty("configuration") != null) {
                Enumeration e = configGroup.getElements();
                
                while(e.hasMoreElements()) {
                    JRadioButton temp = (JRadioButton)e.nextElement();
                    
                    if(temp.getActionCommand().equals(props.getProperty("configuration"))) {
                        configGroup.setSelected(temp.getModel(), true);
                        break;
                    }
                }
            }
            
            for(Enumeration e = widgets.elements(); e.hasMoreElements();) {
                try {
                    JToggleButton tb = (JToggleButton)e.nextElement();
                    
                    debug.println(2, "{0} = {1}", tb.getActionCommand(),
                        props.getProperty(tb.getActionCommand()));
                    
                    // Set the selected attribute from the saved settings only if 
                    // the API is an optional.  Other components do not require 
                    // selection
                    if(DeviceSettings.getInstance().isOptional(tb.getActionCommand()))
                        tb.setSelected(
                        Boolean.valueOf(props.getProperty(tb.getActionCommand())).booleanValue());
                    
                }catch(ClassCastException cce) {
                    // ok, must be some other type of widget
                }
            }
        }
    }
    
    // Return a description for the API.
    private String getAPIName(String api) {
        String ret = DeviceSettings.getInstance().getApiNameFor(api);
        
        if(ret != null)
            return ret;
        
        return ToolkitResources.getString(api);
    }
}
