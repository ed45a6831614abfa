/*
 * Builds a Swing panel where the user picks a target platform and then, for that platform, a
 * profile, a configuration, and optional and additional APIs. Each API is shown as a toggle
 * button, and a shared table keys every button by its API name. Choosing a platform rebuilds the
 * whole widget tree from ApiSettings and applies that platform's defaults. It then wires
 * dependency rules that enable an API's buttons only while the APIs it depends on are selected,
 * and finally restores the selections last made on that platform. Every button click marks the
 * panel changed and stores a per-platform Properties snapshot, so switching away and back keeps
 * the choices. Starting values come from ProjectSettings when a project is loaded, and updateModel
 * writes the current choices back to it.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Only one widget tree is live at a time: widgets, profileGroup and configGroup are replaced on
 * each platform change, so code holding a button from before a rebuild holds a detached one.
 */
public class ProjApiPanel extends JPanel 
    implements ApiPanel
{

    private static Debug debug = Debug.create(ProjApiPanel.class);
    /**
     * Container whose contents setupTabsForPlatform throws away and rebuilds; it sits inside a
     * scroll pane that createUI adds once.
     */
    private JPanel detailPanel;
    /**
     * Both groups are replaced on every rebuild and are empty when the platform defines no
     * profiles or configurations, which is the case rbSelected answers from mandatory APIs.
     */
    private ButtonGroup profileGroup, configGroup;
    private JComboBox platformCombo;
    /**
     * Shown only when additional APIs exist and the tabbedPane resource is true, but cleared on
     * every rebuild either way.
     */
    private JTabbedPane tabbedPane;
    
    /**
     * Set to true by initValues(String) and by any button click through ChangeListener.
     */
    private boolean hasChanged;
    
    /**
     * Listeners registered by outside callers, kept so each rebuild can attach them to the new
     * radio buttons, since the old buttons are discarded.
     */
    private Set profileListeners = new HashSet(),
        configListeners = new HashSet();

    /**
     * Maps each API name to the toggle button that stands for it on the current platform. Lookups
     * for dependencies, defaults and saved values all go through this table, and a name without a
     * button here is treated as not offered by the platform.
     */
    private Hashtable widgets;   

    /**
     * Runs when the platform combo fires an action event.
     */
    class PlatformListener extends Observable implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            // Rebuilds first, so the groups and widgets that loadProperties restores into belong
            // to the new platform.
            setupTabsForPlatform((Platform)platformCombo.getSelectedItem());
            // Observable delivers notifyObservers only while its changed flag is set, so this call
            // is needed for registered observers to hear about the switch.
            this.setChanged();
            // Observers run before saved selections are restored, so at this point they see the
            // new platform with its default selections.
            this.notifyObservers();
            // Restores the snapshot stored for this platform, if there is one; on a first visit
            // the defaults stay.
            loadProperties();
        }
    }
    private PlatformListener platformListener = 
        new PlatformListener();
    
    /**
     * Returns the same listener that is registered on the combo, so a caller firing it gets the
     * full rebuild, notify and restore sequence.
     */
    public ActionListener getPlatformListener() {
        return platformListener;
    }

    /**
     * Enforces one dependency rule: the observer buttons are enabled only while every observable
     * API, or some compatible higher version of it, is selected, and they are cleared when
     * disabled.
     */
    class DependancyListener implements ItemListener {
        String[] observables = null, observers = null;
        
        /**
         * Expects both arrays to hold only names that have a button in widgets, as
         * setupTabsForPlatform filters them first. The listener registers itself on those buttons,
         * so the caller needs to keep no reference.
         */
        DependancyListener(String[] observables, String[] observers) {    
            
            this.observables = observables;
            this.observers = observers;
            for (int i = 0; i < observables.length; i++) {
               // Every compatible version of each observable gets this listener, so selecting any
               // higher version also satisfies the dependency. Names returned that have no widget
               // on the current platform are skipped.
               String[] allVersions = getCompatibleVersions(observables[i]);
               for(int k = 0; k < allVersions.length; k++) {
                       JToggleButton button = (JToggleButton)widgets.get(allVersions[k]);
                       if (button != null) {
                           button.addItemListener(this);
                       }
               }
            }
        }
        /**
         * Any selection change on any watched button recomputes the rule from scratch instead of
         * using the event's own state.
         */
        public void itemStateChanged(ItemEvent ev) {
            debug.println(2, "itemStateChanged: {0}", ev);
            setEnablement();
        }
        /**
         * Example: with observables {A, B} and only A selected, flag is false, so every observer
         * is disabled and deselected. Once B is selected too, the observers become enabled but
         * stay unselected until clicked.
         */
        void setEnablement() {
            debug.println(2, "setEnablement ...");
            boolean flag = true;
            for (int i = 0; i < observables.length; i++) {
                // Logical AND across all observables, so one unmet observable disables every
                // observer.
                flag &= isObservableSelected(observables[i]);
            }
            debug.println(2, "flag: " + flag);
            // Deselecting uses setSelected, which fires item events but no action event, so
            // ChangeListener does not store a new snapshot for this change.
            for (int i = 0; i < observers.length; i++) {
                ((JToggleButton)widgets.get(observers[i])).setEnabled(flag);
                if (!flag) {
                    ((JToggleButton)widgets.get(observers[i])).setSelected(false);
                } 
            }
        }
        
        /**
         * True if the named API, or any compatible version of it that has a button here, is
         * selected; versions with no button are skipped.
         */
        private boolean isObservableSelected(String apiName) {
            String tempAPI;
            String[] allAPIs = getCompatibleVersions(apiName);
            for(int k = 0; k < allAPIs.length; k++) {
                tempAPI = allAPIs[k];
                if (widgets.get(tempAPI) != null && ((JToggleButton) widgets.get(tempAPI)).isSelected()) {
                    return true;
                }
            }
            return false;
        }
        
        
        /**
         * Reads the last three characters as a float; for example, XYZ-1.1 gives 1.1. A name
         * shorter than three characters, or one whose tail does not parse, gives 0, which callers
         * treat as unversioned. A tail of three digits such as ABC100 counts as version 100.
         */
        private float getVersionNumber(String api)
        {
            float retval = (float)0;
            
           if (api.length() < 3) {
               return retval;
           }
            
            String stringVersion = api.substring(api.length() - 3);
            try {
                retval = Float.parseFloat(stringVersion);
            }
            catch(NumberFormatException nfe) {
                // do not overwrite version - leave it as default 
            }
            
            return retval;
        }
        
        /**
         * Returns the full list of the category the API belongs to, checking configuration, then
         * profile, then optional. Returns null when the API is none of these.
         */
        private String[] getAllApisFor(String api) {
            String[] retval = null;
                        
            if (ApiSettings.getInstance().isConfiguration(api)) {
                retval = ApiSettings.getInstance().getConfigurations();
            }
            else if (ApiSettings.getInstance().isProfile(api)) {
                retval = ApiSettings.getInstance().getProfiles();
            }
            else if (ApiSettings.getInstance().isOptional(api)) {
                retval = ApiSettings.getInstance().getOptionals();           
            }
                
            return  retval;    
        }
            
        /* getCompatibleVersions looks at the parameter 'api'. It determines 
         * if the api is versioned (its last three characters parse as a
         * number). If it is not versioned, the api is the only member in the
         * array that is returned. If it is versioned, all the api's of that
         * type (configuration, profile, optional) are searched, and those with
         * the same name prefix and an equal or higher version are returned.
         */
        private String[] getCompatibleVersions(String api) {
               
            float apiVersion;
            ArrayList compatableVersions = new ArrayList();
            apiVersion = this.getVersionNumber(api);
            String[] allAPIs = null;
                  
            if (apiVersion == 0) {
                String[] retstring = { api };
                return retstring;           
            }
            
            // Example: XYZ-1.1 keeps the prefix XYZ-, and a category list of XYZ-1.0, XYZ-1.1 and
            // XYZ-2.0 yields XYZ-1.1 and XYZ-2.0. Any other name that starts with the same prefix
            // and ends in a parsable version, such as XYZ-EXT1.2, also matches.
            String tempString = api.substring(0, api.length()-3);
            allAPIs = this.getAllApisFor(api);
            float compVersion;
            
            for (int cnt = 0; cnt < allAPIs.length; cnt++) {   
                if (allAPIs[cnt].startsWith(tempString)) {
                    compVersion = this.getVersionNumber(allAPIs[cnt]);
                    // Zero means the tail did not parse, so such names are never offered as
                    // compatible.
                    if (compVersion != 0 && compVersion >= apiVersion) {
                        compatableVersions.add(allAPIs[cnt]);
                    }
                }
            }       
            return (String[])compatableVersions.toArray(new String[0]);
        }
    } 
    
    /**
     * One instance is shared by every button built in a single rebuild. Each click records the
     * change and refreshes the current platform's snapshot.
     */
    class ChangeListener implements ActionListener {
            
        public void actionPerformed(ActionEvent ae) {
            hasChanged = true;
            saveProperties();
        }
    } 
    
    /**
     * Order matters: createUI builds the groups and widgets that initValues selects into, and
     * saveProperties then stores that starting state as the first snapshot for the initial
     * platform.
     */
    public ProjApiPanel() {
        super();
       
        createUI();
        initValues();
        saveProperties();
    }
    
    /**
     * Builds the fixed platform row and the initial API details. Any exception is logged at level
     * 1 and swallowed, so the panel is still created if building fails part way.
     */
    private void createUI() {
        JPanel tmpPnl;
        
        try {
            
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            
            /********* Platform details ******** */
            platformCombo = new JComboBox(ApiSettings.getInstance().getPlatformsModel());
            // Caps the combo at its preferred size so the horizontal BoxLayout does not stretch it
            // across the row.
            platformCombo.setMaximumSize(platformCombo.getPreferredSize());
            
            tmpPnl = new JPanel();
            tmpPnl.setLayout(new BoxLayout(tmpPnl, BoxLayout.X_AXIS));
            tmpPnl.add(Box.createHorizontalStrut(5));
            JLabel l = new ResourceLabel("TARGET_PLATFORM");
            l.setLabelFor(platformCombo);
            tmpPnl.add(l);
            tmpPnl.add(Box.createHorizontalStrut(10));
            tmpPnl.add(platformCombo);
            
            // Glue takes the spare width, keeping the label and combo at the left edge.
            tmpPnl.add(Box.createHorizontalGlue());
            tmpPnl.setAlignmentX(0.0f);
            
            add(tmpPnl);
            
            /*********** API details ********** */
            
            detailPanel = new JPanel();
            detailPanel.setLayout(new BoxLayout(detailPanel, BoxLayout.Y_AXIS));
            detailPanel.setAlignmentX(0.0f);
            // Using Short.MAX_VALUE as the maximum lets BoxLayout grow the panel in both
            // directions.
            detailPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                                                     Short.MAX_VALUE));
            
            
           tabbedPane = new JTabbedPane();             
                         
           // Uses the selected item of the platforms model, the same model the combo was built on,
           // so the first build matches what the combo shows.
           setupTabsForPlatform((Platform)ApiSettings.getInstance()
                                                    .getPlatformsModel()
                                                    .getSelectedItem()
                               );

            add(new JScrollPane(detailPanel));
            add(Box.createVerticalGlue());
            
            // Registered after the first build, so the initial setup does not run the notify and
            // loadProperties steps.
            platformCombo.addActionListener(platformListener);
        } catch(Exception e) {
            debug.exception(1, e);
        }
    }
    
    /**
     * Rebuilds all API widgets for one platform. Profiles and configurations become radio groups,
     * required optional APIs become labels, optional APIs become check boxes or radio groups, and
     * additional APIs become check boxes. Layout, defaults and dependency wiring follow, in that
     * order.
     */
    private void setupTabsForPlatform(Platform p) {
        JPanel additionalPnl;
        String[][] optional;
        ActionListener listener;
        boolean optionAdded = false;

        debug.println(2,
                      "setupTabsForPlatform = {0}",
                      p);
                          
        String platformStr = p.name();
        JPanel tmpPnl;
        Box optionalBox;
        JCheckBox checkItem;
        JRadioButton radioItem;
        JLabel staticLabel;
        // A new table, so the previous platform's buttons can no longer be reached through
        // widgets.
        widgets = new Hashtable();
        
        // One ChangeListener instance is shared by every button this rebuild creates.
        listener = new ChangeListener();
        
        detailPanel.removeAll();
        tabbedPane.removeAll();
        
        JPanel mainPnl = new JPanel();
        mainPnl.setLayout(new BoxLayout(mainPnl, BoxLayout.Y_AXIS));
        mainPnl.setAlignmentX(0.0f);
        mainPnl.add(Box.createVerticalStrut(10));
        
        String[] reqStrings; 
        String[] allStrings;
        
        // May be null; each later use guards against that.
        reqStrings = ApiSettings.getInstance().getMandatoryFor(platformStr);
        
        debug.println(2,
                              "Mandatory = {0}",
                              ((Object[])reqStrings));
       
        /*Profiles*/
        
        profileGroup = new ButtonGroup();
        
        tmpPnl = new JPanel();
        tmpPnl.setLayout(new BoxLayout(tmpPnl, BoxLayout.Y_AXIS));
     
        tmpPnl.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("PROFILES")));
        
        tmpPnl.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                                            Short.MAX_VALUE));
        tmpPnl.setAlignmentX(0.0f);
        
        allStrings = ApiSettings.getInstance().getProfilesFor(platformStr);
         debug.println(2,
                       "Profiles = {0}",
                       ((Object[])allStrings));
                     
        // With no selectable profiles, shows only the first mandatory API that is a profile as a
        // fixed label, with no button in widgets or profileGroup.
        if (allStrings == null || allStrings.length <= 0) {
           
            //We need to display required API
            for (int i = 0; reqStrings != null && i < reqStrings.length; i++) {
                if (ApiSettings.getInstance().isProfile(reqStrings[i])) {
                    staticLabel = new ResourceLabel(reqStrings[i]);
                    tmpPnl.add(staticLabel);
                    break;
                }
            }
        }
        else {
            
            //There is a set of defined profiles
            for (int i = 0; i < allStrings.length; i++) {
                radioItem = new JRadioButton(ToolkitResources.getString(allStrings[i]));
                // The table key and the action command are both the raw API name; only the visible
                // label is localized.
                widgets.put(allStrings[i], radioItem);
                radioItem.setActionCommand(allStrings[i]);
                radioItem.addActionListener(listener);
                profileGroup.add(radioItem);
                tmpPnl.add(radioItem);
            }                    
        }
       
        
        // Reattaches outside listeners to the new buttons. addProfileListener re-adds each
        // listener to this set, but since it is already there the set is unchanged and the
        // iteration is not disturbed.
        Iterator iter = profileListeners.iterator();
        while(iter.hasNext()) {
            addProfileListener((ActionListener)iter.next());
        } 
        
        /* Configurations*/
        JPanel cfgPanel = new JPanel();
        cfgPanel.setLayout(new BoxLayout(cfgPanel, BoxLayout.Y_AXIS));
        cfgPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("CONFIGURATIONS")));
        
        cfgPanel.setAlignmentX(0.0f);
        cfgPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                                              Short.MAX_VALUE));
        
        configGroup = new ButtonGroup();
        allStrings = ApiSettings.getInstance().getConfigurationFor(platformStr);
         debug.println(2,
                       "Configs = {0}",
                       ((Object[])allStrings));
        // Same fallback as for profiles: only the first mandatory configuration is shown, as a
        // label.
        if (allStrings == null || allStrings.length <= 0) {
           
            //We need to display required API
            for (int i = 0; reqStrings != null && i < reqStrings.length; i++) {
                if (ApiSettings.getInstance().isConfiguration(reqStrings[i])) {
                    staticLabel = new ResourceLabel(reqStrings[i]);
                    cfgPanel.add(staticLabel);
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < allStrings.length; i++) {
                radioItem = new JRadioButton(ToolkitResources.getString(allStrings[i]));
                widgets.put(allStrings[i], radioItem);
                radioItem.setActionCommand(allStrings[i]);
                radioItem.addActionListener(listener);
                configGroup.add(radioItem);                        
                cfgPanel.add(radioItem);
            }
        }
       
        JPanel groups = new JPanel();
        groups.setLayout(new BoxLayout(groups, BoxLayout.X_AXIS));
        
        groups.setAlignmentX(0.0f);
        groups.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                                            Short.MAX_VALUE));
      
        groups.add(tmpPnl);
        
        groups.add(cfgPanel);
        
        mainPnl.add(groups);
                
        
        // Same reattachment as for profiles, now that configGroup holds the new buttons.
        iter = configListeners.iterator();
        while(iter.hasNext()) {
            addConfigListener((ActionListener)iter.next());
        } 
       
        //Required
       
        Set requiredSet = new HashSet();
        
        //Get a list of required 'optional' Apis
        if (reqStrings != null) {       
            // Only mandatory names that are optional APIs go here. The HashSet drops duplicates,
            // and its iteration order, which is not fixed, decides the order of the labels.
            for(int i = 0; i < reqStrings.length; i++){
                if (ApiSettings.getInstance().isOptional(reqStrings[i])) {
                    requiredSet.add(reqStrings[i]);
                }
            }
        }
        
        if (requiredSet.size() > 0) {
                
            JPanel reqPanel = new JPanel();
           
            // Zero rows with two columns lets the grid grow by one row for every two labels.
            reqPanel.setLayout(new GridLayout(0, 2));        
            reqPanel.setAlignmentX(0.0f);
            reqPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                                                  Short.MAX_VALUE));
             reqPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("REQUIRED")));
                
            for (Iterator it = requiredSet.iterator(); it.hasNext();) {
                String key = (String)it.next();
                staticLabel = new ResourceLabel(key);
                reqPanel.add(staticLabel);
            }
            
            mainPnl.add(reqPanel);
            mainPnl.add(Box.createVerticalGlue());
           
        }
        
        optionalBox = new Box(BoxLayout.Y_AXIS);				    
        optionalBox.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("OPTIONAL")));
       
        optionalBox.setAlignmentX(0.0f);
        optionalBox.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                                                 Short.MAX_VALUE));
        
        // Each inner array is one entry. A single name becomes a check box; two or more names
        // become radio buttons in one ButtonGroup, so only one of them can be chosen.
        optional = ApiSettings.getInstance().getOptionalFor(platformStr);
        debug.println(2,
                    "Optional = {0}",
                    optional);
       JPanel optionalPanel =  new JPanel();
       optionalPanel.setLayout(new BoxLayout(optionalPanel, BoxLayout.Y_AXIS));        
       optionalPanel.setAlignmentX(0.0f);
       optionalPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                                                  Short.MAX_VALUE));
       if (optional != null) { 
            for (int i = 0; i < optional.length; i++) {
                String [] tmpArray = optional[i];
 
                if (tmpArray.length == 1) {
                    checkItem = new JCheckBox(getAPIName(tmpArray[0]));
                    widgets.put(tmpArray[0], checkItem);
                    checkItem.setActionCommand(tmpArray[0]);
                    checkItem.addActionListener(listener);
                    optionalBox.add(checkItem);
                    Box.createGlue();
                    Box.createGlue();
                } else {
                
                    // A fresh group for each entry keeps the choices in different entries
                    // independent of each other.
                    ButtonGroup optionalGrp = new ButtonGroup();
             
                    JPanel radioPanel = new JPanel();
                    radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));				
                  
                    radioPanel.setBorder(BorderFactory.createTitledBorder(""));
                    for (int j = 0; j < tmpArray.length; j++) {
                        radioItem = new JRadioButton(getAPIName(tmpArray[j]));
                        widgets.put(tmpArray[j], radioItem);
                        radioItem.setActionCommand(tmpArray[j]);
                        radioItem.addActionListener(listener);
                        optionalGrp.add(radioItem);
                        radioPanel.add(radioItem);
                     }
                     optionalPanel.add(radioPanel); 
                     
                }
				// Set for every entry, so the optional section appears whenever getOptionalFor
				// returned at least one entry.
				optionAdded = true;
            }
        }
        if(optionAdded) {
			
			// Wraps both the check boxes and the radio panels so they sit under one section.
			JPanel pn_optional = new JPanel();
			
			pn_optional.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("OPTIONAL")));
			
			pn_optional.setLayout(new BoxLayout(pn_optional, BoxLayout.Y_AXIS));			
			pn_optional.setAlignmentX(0.0f);
			pn_optional.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                                                    Short.MAX_VALUE));
													
		   pn_optional.add(optionalBox);
		   pn_optional.add(optionalPanel);
				
			
			mainPnl.add(pn_optional);
		}
        mainPnl.add(Box.createVerticalGlue());
       
        additionalPnl = new JPanel();
        // When this is null, no additional check boxes are made and the panel keeps its default
        // layout, holding only glue.
        allStrings = ApiSettings.getInstance().getAdditionalFor(platformStr);
        if (allStrings != null) {
            debug.println(2,
                          "Additional = {0}",
                          ((Object[])allStrings));
            additionalPnl.setLayout(new GridLayout(0, 2));        
            additionalPnl.setAlignmentX(0.0f);
            additionalPnl.setMaximumSize(new Dimension(Short.MAX_VALUE, 
                                                  Short.MAX_VALUE));
            for (int i = 0; i < allStrings.length; i++) {
                checkItem = new JCheckBox(getAPIName(allStrings[i]));
                widgets.put(allStrings[i], checkItem);
                checkItem.setActionCommand(allStrings[i]);
                checkItem.addActionListener(listener);
                additionalPnl.add(checkItem);
            }                    
        }  
        additionalPnl.add(Box.createGlue());  
                
        // Additional APIs get their own area only when there is at least one. The tabbedPane
        // resource, false when unset, chooses tabs over stacked panels with etched titled borders.
        if (allStrings != null && allStrings.length > 0) {
            if (Resources.getResources().getBoolean("tabbedPane", false)) {
                tabbedPane.addTab(p.toString(), mainPnl);
                tabbedPane.addTab(ToolkitResources.getString("ADDITIONAL"), additionalPnl);
                detailPanel.add(tabbedPane);
            }
            else {
                detailPanel.add(mainPnl);
                detailPanel.add(additionalPnl);
                
                Border etchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);                
                mainPnl.setBorder(BorderFactory.createTitledBorder(etchedBorder, p.toString()));
                additionalPnl.setBorder(BorderFactory.createTitledBorder(etchedBorder, ToolkitResources.getString("ADDITIONAL")));
                       
            }
        }
        else {
            detailPanel.add(mainPnl);
        }
     
        detailPanel.add(Box.createGlue());
       
        // Defaults are selected before the dependency listeners exist, so no setEnablement runs
        // yet. The setEnablement call below then disables and clears any default whose
        // prerequisites are not met.
        initValues(platformStr);
     
        /** Set up dependencies */
        String[] deps = ApiSettings.getInstance().getDependencies();
        debug.println(2, "widgets: {0}", widgets);
        // Each dependency string parses into observables at index 0 and observers at index 1.
        for (int i = 0; i < deps.length; i++) {
            String[][] parsed = ApiSettings.getInstance().parseDependency(deps[i]);
                    
            //Keep only the observables and observers of parsed[0] and
            //parsed[1] that are in fact represented in the panel.
                
            ArrayList adjObservables = new ArrayList();
            ArrayList adjObservers = new ArrayList();
                
            debug.println(2, "parsed observables: {0}", ((Object[])parsed[0]));
            // Filters by exact name, so an observable without its own button is dropped from the
            // rule even if a higher version has one. The listener still watches higher versions of
            // the names that remain.
            for(int k = 0; k < parsed[0].length; k++) {
                if (widgets.get(parsed[0][k]) != null) {
                    adjObservables.add(parsed[0][k]);
                }
            }
                
            debug.println(2, "parsed observers: {0}", ((Object[])parsed[1]));
            for (int cnt = 0; cnt < parsed[1].length; cnt++) {
                if (widgets.get(parsed[1][cnt]) != null) {
                    adjObservers.add(parsed[1][cnt]);
                }
            }
                
            debug.println(2, "obs: {0}", adjObservables);
            debug.println(2, "deps: {0}", adjObservers);    
                
                
            // With no observables left, no listener is made, so the observers stay enabled
            // whatever is selected.
            if (adjObservables.size() > 0)  {
                DependancyListener depListener = new DependancyListener((String[])adjObservables.toArray(new String[0]), 
                                                                        (String[])adjObservers.toArray(new String[0])
                                                                       );
                                   
                // Applies the rule once now, since no item event has fired yet for the current
                // state.
                depListener.setEnablement();
            }
        }
        
        updateUI();
    }
    
    /**
     * Sets startup values: a loaded project supplies the profile, configuration and optional
     * choices; otherwise the current platform's defaults are used.
     */
    private void initValues() {
        
        ProjectSettings projSettings = ProjectSettings.getInstance();
        
        if (projSettings.isLoaded()) {
            
            // Selecting through the group model fires no action event, so neither the snapshot nor
            // the changed flag is updated here.
            if (projSettings.getProperty("profile") != null) {
               
                for (Enumeration e = profileGroup.getElements(); 
                     e.hasMoreElements(); ) {
                    
                    JRadioButton radioItem = (JRadioButton)e.nextElement();
                    if (radioItem.getActionCommand()
                                 .equals(projSettings.getProperty("profile"))) {
                        
                        profileGroup.setSelected(radioItem.getModel(), true);
                        break;
                        
                     }
                }
            }
            
            if (projSettings.getProperty("configuration") != null) {
               
                for (Enumeration e = configGroup.getElements(); 
                     e.hasMoreElements(); ) {
                    
                    JRadioButton radioItem = (JRadioButton)e.nextElement();
                    if (radioItem.getActionCommand()
                                 .equals(projSettings.getProperty("configuration"))) {
                        
                        configGroup.setSelected(radioItem.getModel(), true);
                        break;
                        
                     }
                }
            }
            
            // An optional API absent from the settings reads as null, and Boolean.valueOf(null) is
            // false, so it ends up unselected rather than keeping a default.
            for (Enumeration e = widgets.elements(); 
                 e.hasMoreElements(); ) {
                try {
                    JToggleButton toggle = (JToggleButton)e.nextElement();
                                            
                    debug.println(2, 
                                  "{0} = {1}",
                                  toggle.getActionCommand(),
                                  projSettings.getProperty(toggle.getActionCommand()));
                    
                    if (ApiSettings.getInstance().isOptional(toggle.getActionCommand())) {
                        String value = projSettings.getProperty(toggle.getActionCommand());
                        toggle.setSelected(Boolean.valueOf(value).booleanValue());
                    }
                        
                 }
                 catch (ClassCastException cce) {
                    //ignore
                            
                 }
            }
                
        } else {
            // Falls back to the defaults of the platform the combo model currently holds.
            initValues(((Platform)ApiSettings.getInstance().getPlatformsModel()
                        .getSelectedItem()).name()
                       );
        }
    }
    
    /**
     * Selects every default API of the platform. Each default name is expected to have a button in
     * widgets, because the lookup result is used without a null check.
     */
    public void initValues(String platformStr) {
        
        String[] defaults;
        
        defaults = ApiSettings.getInstance().getDefaultsFor(platformStr);
        // setSelected fires item events, so any dependency listeners already on these buttons
        // recompute enablement as each default is applied.
        for (int i = 0; defaults != null && i < defaults.length; i++) {
            
            ((AbstractButton)widgets.get(defaults[i])).setSelected(true);
        }
        // Marks the panel changed even though nothing was clicked, so applied defaults count as a
        // change.
        hasChanged = true;
    }
    
    /**
     * Resets ProjectSettings with init, then writes the current choices under the keys platform,
     * profile and configuration, plus one key per optional API holding true or false.
     */
    public void updateModel() {
       
        ProjectSettings projSettings = ProjectSettings.getInstance();
        
        projSettings.init();
        
        projSettings.setProperty("platform", 
                                 ((Platform)platformCombo.getSelectedItem())
                                        .name()
                                );
        // The profile and configuration keys are left out when nothing in the group is selected,
        // including when the platform has no such buttons.
        if (profileGroup.getSelection() != null) { 
            String actionCommand = profileGroup.getSelection().getActionCommand();
        
            projSettings.setProperty("profile", actionCommand ); 
        }
           
        if (configGroup.getSelection() != null) { 
            String actionCommand = configGroup.getSelection().getActionCommand();
            projSettings.setProperty("configuration", actionCommand ); 
        }
        
        ApiSettings apis = ApiSettings.getInstance();
        for (Enumeration e = widgets.elements(); 
             e.hasMoreElements(); ) {
            try {
                JToggleButton toggle = (JToggleButton)e.nextElement();
            
            
                if (apis.isOptional(toggle.getActionCommand())) {
                    
                    projSettings.setProperty(toggle.getActionCommand(), 
                                             Boolean.toString(toggle.isSelected())
                                            ); 
                }
            }
            catch (ClassCastException cce) {
                //ignore
            }
            
        }
            
    }
    
    /**
     * True once defaults have been applied or any button clicked; the shown code never sets it
     * back to false.
     */
    public boolean hasChanged() {
        return hasChanged;
        
    }
    
    /**
     * Observers are called after each platform rebuild through PlatformListener, with a null
     * argument.
     */
    public void addPlatformObserver(Observer observer) {
        platformListener.addObserver(observer);
    }
    
    /**
     * Stores the listener for later rebuilds and attaches it to the current profile buttons. The
     * set holds it only once, but a second call with the same listener adds it to the current
     * buttons again, so it then runs twice per click.
     */
    public void addProfileListener(ActionListener listener) {
        profileListeners.add(listener);
        
       Enumeration e = profileGroup.getElements(); 
        while(e.hasMoreElements()) {
            ((JRadioButton)e.nextElement())
                    .addActionListener(listener);
        }
    }
    
    /**
     * Same as addProfileListener, for the configuration buttons.
     */
    public void addConfigListener(ActionListener listener)  {
        configListeners.add(listener);
        Enumeration e = configGroup.getElements(); 
        while(e.hasMoreElements()) {
            ((JRadioButton)e.nextElement())
                    .addActionListener(listener);
        }
    }
    
    
    
    /**
     * Answers from the profile group, or, when the platform offers no profile buttons, from its
     * mandatory APIs.
     */
    public String profileSelected() {
        debug.println(2,
                      "profileSelected>>{0} ; {1}", 
                      profileGroup, 
                      ApiSettings.getInstance().getProfiles());
        return rbSelected(profileGroup, ApiSettings.getInstance().getProfiles());
    }
    
    public String configSelected() {
        debug.println(2,
                      "profileSelected>>{0} ; {1}", 
                      profileGroup, 
                      ApiSettings.getInstance().getProfiles());
        return  rbSelected(configGroup, ApiSettings.getInstance().getConfigurations());
    }

    /**
     * When the group has buttons, returns the selected button's action command, which is the API
     * name. Otherwise returns the first name in rbStrings that is also mandatory for the current
     * platform, or null if none is. Example: no buttons, rbStrings {P1, P2} and mandatory {C1, P2}
     * give P2.
     */
    public String rbSelected(ButtonGroup group, String[] rbStrings) {
        String beanSelected = null;

        if (group.getButtonCount() > 0) {
            beanSelected = group.getSelection().getActionCommand();
            debug.println(2, "value = {0}", 
                          beanSelected);
        } else {

            String platform = ((Platform)platformCombo.getSelectedItem()).name();
            debug.println(2,
                          "platform = {0}", 
                          platform);
            String[] mandatory = ApiSettings.getInstance().getMandatoryFor(platform);
            debug.println(2,
                          "mandatory = {0}", 
                          ((Object[])mandatory));
            // Checking beanSelected in the outer condition stops the scan at the first match; the
            // break only ends the inner loop.
            for (int i = 0; beanSelected == null && i < rbStrings.length; i++) {
                for (int j = 0; j < mandatory.length; j++) {
                    if (rbStrings[i].equals(mandatory[j])) {
                        beanSelected = rbStrings[i];
                        break;
                    }
                }
            }

        }
        return beanSelected;
    }

   private Platform getPlatformNamed(String name) {
        return ApiSettings.getInstance().getPlatformNamed(name);
   }

    /**
     * One Properties snapshot per platform name, holding the last selections made on that platform
     * for as long as this panel exists.
     */
    private Hashtable platformProperties = new Hashtable();

    /**
     * Stores the same keys updateModel writes, but into a fresh in-memory Properties that replaces
     * any earlier snapshot for the current platform.
     */
    private void saveProperties() {
      Properties p = new Properties();
       p.setProperty("platform",
                                 ((Platform)platformCombo.getSelectedItem())
                                        .name()
                                );
        if (profileGroup.getSelection() != null) {
            String actionCommand = profileGroup.getSelection().getActionCommand();

            p.setProperty("profile", actionCommand);
        }

        if (configGroup.getSelection() != null) {
            String actionCommand = configGroup.getSelection().getActionCommand();
            p.setProperty("configuration", actionCommand);
        }

        ApiSettings apis = ApiSettings.getInstance();
        for (Enumeration e = widgets.elements();
             e.hasMoreElements(); ) {
            try {
                JToggleButton toggle = (JToggleButton)e.nextElement();
                if (apis.isOptional(toggle.getActionCommand())) {
                    p.setProperty(toggle.getActionCommand(),
                                  Boolean.toString(toggle.isSelected())
                                 );
                }
            }
            catch (ClassCastException cce) {
                //ignore
            }
        }
       // Keyed by platform name, which is how loadProperties finds the snapshot after a switch.
       platformProperties.put(((Platform)platformCombo.getSelectedItem()).name(), p);
    }

    /**
     * Restores the snapshot for the selected platform onto the freshly built widgets. With no
     * snapshot yet, the defaults chosen during the rebuild stay.
     */
    private void loadProperties() {
        Properties projSettings = (Properties)
            platformProperties.get(((Platform)platformCombo.getSelectedItem()).name());

        if (projSettings != null) {
            platformCombo.setSelectedItem(getPlatformNamed(projSettings.getProperty("platform")));

            if (projSettings.getProperty("profile") != null) {

                for (Enumeration e = profileGroup.getElements();
                     e.hasMoreElements(); ) {

                    JRadioButton radioItem = (JRadioButton)e.nextElement();
                    if (radioItem.getActionCommand()
                                 .equals(projSettings.getProperty("profile"))) {

                        profileGroup.setSelected(radioItem.getModel(), true);
                        break;

                     }
                }
            }

            if (projSettings.getProperty("configuration") != null) {

                for (Enumeration e = configGroup.getElements();
                     e.hasMoreElements(); ) {

                    JRadioButton radioItem = (JRadioButton)e.nextElement();
                    if (radioItem.getActionCommand()
                                 .equals(projSettings.getProperty("configuration"))) {

                        configGroup.setSelected(radioItem.getModel(), true);
                        break;

                     }
                }
            }

            // As in initValues, an optional API missing from the snapshot is set to unselected.
            for (Enumeration e = widgets.elements();
                 e.hasMoreElements(); ) {
                try {
                    JToggleButton toggle = (JToggleButton)e.nextElement();

                    debug.println(2,
                                  "{0} = {1}",
                                  toggle.getActionCommand(),
                                  projSettings.getProperty(toggle.getActionCommand()));

                    if (ApiSettings.getInstance().isOptional(toggle.getActionCommand())) {
                        String value = projSettings.getProperty(toggle.getActionCommand());
                        toggle.setSelected(Boolean.valueOf(value).booleanValue());
                    }

                 }
                 catch (ClassCastException cce) {
                    //ignore

                 }
            }
        }
    }

    /**
     * Prefers the API name from ApiSettings and falls back to the localized resource string keyed
     * by the raw API name.
     */
    private String getAPIName(String api) {
        String apiName = ApiSettings.getInstance().getApiNameFor(api);
        
        if(apiName!=null) {
            return apiName;
        } else {
            return ToolkitResources.getString(api);
        }
    }
    
    
    
}
