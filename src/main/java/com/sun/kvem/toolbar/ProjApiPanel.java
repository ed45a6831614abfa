/*
 * Builds a Swing panel for choosing a target platform and the APIs a project uses, all read from
 * ApiSettings for the chosen platform: profile and configuration radio buttons, optional API
 * checkboxes and exclusive groups, and additional APIs. Choosing a platform in the combo box makes
 * PlatformListener do three things: rebuild the widgets through setupTabsForPlatform, notify
 * platform observers, and restore that platform's earlier selections. Those selections come from
 * per-platform snapshots that saveProperties writes after every button action. Dependency rules
 * from ApiSettings are enforced by DependancyListener, which disables and clears dependent buttons
 * until their prerequisites are selected. updateModel copies the current selections into
 * ProjectSettings.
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

public class ProjApiPanel extends JPanel {

    private static Debug debug = Debug.create(ProjApiPanel.class);

    private JPanel detailPanel;
    private ButtonGroup profileGroup;
    private ButtonGroup configGroup;
    private JComboBox platformCombo;
    private JTabbedPane tabbedPane;

    /**
     * Set to true by the defaults path in initValues and by every button action through
     * ChangeListener; nothing in this class sets it back to false.
     */
    private boolean hasChanged;

    /**
     * Maps each API name, which is also the button's action command, to its JToggleButton for the
     * platform currently shown. setupTabsForPlatform replaces it with a fresh table, and
     * dependency checks, defaults, snapshots and updateModel all look buttons up here.
     */
    private Hashtable widgets;

    /**
     * Listeners registered through addProfileListener and addConfigListener are kept here because
     * every platform switch creates new radio buttons; setupTabsForPlatform attaches each stored
     * listener to the new buttons.
     */
    private Set profileListeners = new HashSet();
    private Set configListeners = new HashSet();

    private PlatformListener platformListener = new PlatformListener();

    /**
     * Built once in createUI, one entry per name from ApiSettings.getPlatforms and in that order;
     * it is both the combo's model and the list getPlatformNamed searches.
     */
    Platform[] platforms;

    /**
     * Maps an internal platform name to a Properties snapshot. The snapshot holds the platform,
     * profile, configuration and the true/false state of each optional API, so a platform's
     * choices survive switching away and back.
     */
    private Hashtable platformProperties =
            new Hashtable();

    /**
     * Order matters in actionPerformed. Widgets are rebuilt first, and observers then see the new
     * platform with its default selections. Only afterward does loadProperties overlay the
     * snapshot saved for that platform, if any.
     */
    class PlatformListener extends Observable implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            setupTabsForPlatform((Platform)platformCombo.getSelectedItem());
            setChanged();
            notifyObservers();
            loadProperties();
        }

    }

    /**
     * Enforces one dependency rule: the observer buttons are enabled only while every observable
     * is satisfied. An observable counts as satisfied when any button for the same API at the same
     * or a higher version is selected. When the rule fails, observers are also deselected.
     */
    class DependancyListener implements ItemListener {

        String[] observables = null;
        String[] observers = null;

        DependancyListener(String[] observables, String[] observers) {
            this.observables = observables;
            this.observers = observers;

            // Registers on every compatible-version button, not just the named one, so selecting a
            // newer version of a prerequisite also re-evaluates the rule.
            for (int i = 0; i < observables.length; i++) {
                String[] compatibleVersions =
                        getCompatibleVersions(observables[i]);
                for (int j = 0; j < compatibleVersions.length; j++) {
                    JToggleButton jtb =
                            (JToggleButton)widgets.get(compatibleVersions[j]);
                    jtb.addItemListener(this);
                }
            }
        }

        public void itemStateChanged(ItemEvent e) {
            debug.println(2, "itemStateChanged: {0}", e);
            setEnablement();
        }

        /**
         * Example: with observables A and B, flag stays true only if both A and B are satisfied.
         * If B has nothing selected, every observer is disabled and unchecked. Selecting B later
         * re-enables them but does not re-check them.
         */
        void setEnablement() {
            debug.println(2, "setEnablement ...");
            boolean flag = true;
            for (int i = 0; i < observables.length; i++) {
                flag &= isObservableSelected(observables[i]);
            }
            debug.println(2, "flag: " + flag);
            for (int i = 0; i < observers.length; i++) {
                JToggleButton jtb =
                        (JToggleButton) widgets.get(observers[i]);
                jtb.setEnabled(flag);
                // Clearing the selection keeps a disabled API from staying chosen and being
                // written to snapshots or project settings.
                if (!flag) {
                    jtb.setSelected(false);
                }
            }
        }

        private boolean isObservableSelected(String observable) {
            String[] compatibleVersions =
                    getCompatibleVersions(observable);
            for (int j = 0; j < compatibleVersions.length; j++) {
                JToggleButton jtb =
                        (JToggleButton)widgets.get(compatibleVersions[j]);
                if (jtb.isSelected()) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Reads the version from the last three characters, so "ABC-2.0" gives 2.0f. A name
         * shorter than three characters, or one whose tail does not parse as a float, gives 0.0f,
         * which callers treat as unversioned.
         */
        private float getVersionNumber(String s) {
            float num = 0.0f;
            if (s.length() < 3) {
                return num;
            }
            // get last three characters
            String numStr = s.substring(s.length() - 3);
            try {
                num = Float.parseFloat(numStr);
            } catch (NumberFormatException ex) {}
            return num;
        }

        /**
         * Picks the peer list from the category the API belongs to, checking configuration, then
         * profile, then optional; an API in none of them yields null.
         */
        private String[] getAllApisFor(String api) {
            if (ApiSettings.getInstance().isConfiguration(api)) {
                return ApiSettings.getInstance().getConfigurations();
            } else if (ApiSettings.getInstance().isProfile(api)) {
                return ApiSettings.getInstance().getProfiles();
            } else if (ApiSettings.getInstance().isOptional(api)) {
                return ApiSettings.getInstance().getOptionals();
            } else {
                return null;
            }
        }

        /**
         * For "ABC-1.0" the prefix is "ABC-". The result holds every peer in the same category
         * that starts with that prefix, has a button on this platform and has a nonzero version of
         * at least 1.0. That includes "ABC-1.0" and "ABC-1.1" but not "ABC-0.9". An unversioned
         * name maps to itself only.
         */
        private String[] getCompatibleVersions(String observable) {
            float observableNum = getVersionNumber(observable);

            if (observableNum == 0.0f) {
                return new String[] {observable};
            }

            String prefix =
                    observable.substring(0, observable.length() - 3);
            String[] allPeers = getAllApisFor(observable);
            ArrayList peers = new ArrayList();
            for (int i = 0; i < allPeers.length; i++) {
                if (allPeers[i].startsWith(prefix) && widgets.get(allPeers[i]) != null) {
                    float num = getVersionNumber(allPeers[i]);
                    // The nonzero test drops unversioned peers that happen to share the prefix;
                    // the >= test keeps the observable itself.
                    if (num != 0.0f && num >= observableNum) {
                        peers.add(allPeers[i]);
                    }
                }
            }

            return (String[])peers.toArray(new String[0]);
        }

    }

    /**
     * Attached to every API button. Marks the panel changed and refreshes the snapshot for the
     * current platform so loadProperties can later restore it.
     */
    class ChangeListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            hasChanged = true;
            saveProperties();
        }

    }

    /**
     * Pairs the internal name, used as the key in ApiSettings, ProjectSettings and
     * platformProperties, with a display name from ToolkitResources. toString returns the display
     * name, which the combo box shows and which titles the platform tab or border.
     */
    static class Platform {

        /**
        * Internal name of the platform
        */
        private String name;

        /**
        * name of the platform to be used for display
        */
        private String displayName;

        Platform(String n) {
            name = n;
            displayName = ToolkitResources.getString(n);
        }

        public String name() {
            return name;
        }

        public String toString() {
            return displayName;
        }

    }

    /**
     * Order is required. initValues needs the combo, button groups and widgets made by createUI.
     * saveProperties then records the initial selections, so the starting platform has a snapshot
     * to return to.
     */
    public ProjApiPanel() {
        createUI();
        initValues();
        saveProperties();
    }

    /**
     * Any exception while building is logged at level 1 instead of thrown, so construction still
     * goes on to initValues.
     */
    private void createUI() {
        try {

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            String[] platformNames =
                    ApiSettings.getInstance().getPlatforms();

            platforms = new Platform[platformNames.length];

            for (int i = 0; i < platforms.length; i++) {
                platforms[i] = new Platform(platformNames[i]);
            }

            debug.println(2, "Platforms = {0}", (Object[])platforms);

            platformCombo = new JComboBox(platforms);
            // Capping the maximum at the preferred size keeps the X_AXIS BoxLayout from stretching
            // the combo across the row; the glue after it takes the extra width.
            platformCombo.setMaximumSize(platformCombo.getPreferredSize());

            JPanel platformSelectorPanel = new JPanel();
            platformSelectorPanel.setLayout(
                    new BoxLayout(platformSelectorPanel, BoxLayout.X_AXIS));
            platformSelectorPanel.add(Box.createHorizontalStrut(5));
            JLabel platformLabel = new ResourceLabel("TARGET_PLATFORM");
            platformLabel.setLabelFor(platformCombo);
            platformSelectorPanel.add(platformLabel);
            platformSelectorPanel.add(Box.createHorizontalStrut(10));
            platformSelectorPanel.add(platformCombo);
            platformSelectorPanel.add(Box.createHorizontalGlue());
            platformSelectorPanel.setAlignmentX(LEFT_ALIGNMENT);

            add(platformSelectorPanel);

            detailPanel = new JPanel();
            detailPanel.setLayout(
                    new BoxLayout(detailPanel, BoxLayout.Y_AXIS));
            detailPanel.setAlignmentX(LEFT_ALIGNMENT);
            detailPanel.setMaximumSize(
                    new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

            tabbedPane = new JTabbedPane();

            // The first build is done directly for the default platform rather than through
            // PlatformListener, which is only attached at the end, so no observer is notified
            // during construction.
            setupTabsForPlatform(getPlatformNamed(ApiSettings.getInstance()
                    .getDefaultPlatform()));

            JScrollPane scrollPane = new JScrollPane(detailPanel);

            add(scrollPane);
            add(Box.createVerticalGlue());

            platformCombo.addActionListener(platformListener);
        } catch (Exception e) {
            debug.exception(1, e);
        }
    }

    /**
     * Rebuilds all API widgets for one platform from scratch. Profiles and configurations sit side
     * by side, mandatory optional APIs appear as labels, followed by optional APIs and groups;
     * additional APIs go either in a second tab or in a second bordered panel. It then applies the
     * platform's default selections and wires dependency rules. Earlier selections are lost here;
     * callers restore them afterward via loadProperties or initValues.
     */
    private void setupTabsForPlatform(Platform platform) {
        boolean hasOptional = false;

        debug.println(2, "setupTabsForPlatform = {0}", platform);

        String p = platform.name();

        // A new table and new button groups mean the old buttons, and the listeners on them, are
        // dropped with the old panels.
        widgets = new Hashtable();

        ChangeListener changeListener = new ChangeListener();

        detailPanel.removeAll();
        tabbedPane.removeAll();

        /*** Required Panel *********************************************/

        JPanel required = new JPanel();
        required.setLayout(new BoxLayout(required, BoxLayout.Y_AXIS));
        required.setAlignmentX(LEFT_ALIGNMENT);

        required.add(Box.createVerticalStrut(10));

        // Mandatory

        String[] mandatory =
                ApiSettings.getInstance().getMandatoryFor(p);

        debug.println(2, "Mandatory = {0}", (Object[])mandatory);

        String defaultProfile = null;

        /*** Profiles panel *************************************************/
        profileGroup = new ButtonGroup();
        JPanel profiles = new JPanel();
        profiles.setLayout(new BoxLayout(profiles, BoxLayout.Y_AXIS));
        profiles.setBorder(BorderFactory.createTitledBorder(
                ToolkitResources.getString("PROFILES")));
        profiles.setMaximumSize(
                new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        profiles.setAlignmentX(LEFT_ALIGNMENT);

        String[] plist =
                ApiSettings.getInstance().getProfilesFor(p);
        debug.println(2, "Profiles = {0}", (Object[])plist);

        // With no profiles listed for the platform, no radio buttons are made. Instead the first
        // mandatory API that is a profile is shown as a fixed label, so profileGroup stays empty
        // and rbSelected later answers from the mandatory list.
        if (plist != null && plist.length > 0) {

            for (int i = 0; i < plist.length ; i++) {
                JRadioButton rb = new JRadioButton(
                        ToolkitResources.getString(plist[i]));
                widgets.put(plist[i], rb);
                rb.setActionCommand(plist[i]);
                rb.addActionListener(changeListener);
                profileGroup.add(rb);
                profiles.add(rb);
            }

        } else {
            for (int i = 0; mandatory != null && i < mandatory.length; i++) {
                if (ApiSettings.getInstance().isProfile(mandatory[i])) {
                    defaultProfile = mandatory[i];
                    profiles.add(new ResourceLabel(defaultProfile));
                    break;
                }
            }
        }

        // now go through all listeners

        for (Iterator i = profileListeners.iterator(); i.hasNext(); ) {
            addProfileListener((ActionListener)i.next());
        }

        /*** Configurations panel *************************************************/
        JPanel configs = new JPanel();
        configs.setLayout(new BoxLayout(configs, BoxLayout.Y_AXIS));
        configs.setAlignmentX(LEFT_ALIGNMENT);
        configs.setMaximumSize(
                new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        String defaultConfig = null;

        configs.setBorder(BorderFactory.createTitledBorder(
                ToolkitResources.getString("CONFIGURATIONS")));
        configGroup = new ButtonGroup();

        String[] clist =
                ApiSettings.getInstance().getConfigurationFor(p);
        debug.println(2, "Configs = {0}", (Object[])clist);

        // Same scheme as profiles: radio buttons when configurations are listed, otherwise a label
        // for the first mandatory configuration.
        if (clist != null && clist.length > 0) {
            for (int i = 0; i < clist.length ; i++) {
                JRadioButton rb = new JRadioButton(
                        ToolkitResources.getString(clist[i]));
                widgets.put(clist [i], rb);
                rb.setActionCommand(clist [i]);
                rb.addActionListener(changeListener);
                configGroup.add(rb);
                configs.add(rb);
            }
        } else {
            for (int i = 0; mandatory != null && i < mandatory.length; i++) {
                if (ApiSettings.getInstance().isConfiguration(mandatory[i])) {
                    defaultConfig = mandatory[i];
                    configs.add(new ResourceLabel(defaultConfig));
                    break;
                }
            }
        }

        JPanel horizontal = new JPanel();
        horizontal.setLayout(new BoxLayout(horizontal, BoxLayout.X_AXIS));
        horizontal.setAlignmentX(LEFT_ALIGNMENT);
        horizontal.setMaximumSize(
                new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        horizontal.add(profiles);
        horizontal.add(configs);

        required.add(horizontal);

        // now go through all listeners

        for (Iterator i = configListeners.iterator(); i.hasNext(); ) {
            addConfigListener((ActionListener)i.next());
        }

        // Collects only mandatory APIs that are optional ones. The HashSet removes duplicates, so
        // the order of their labels in the REQUIRED box may not follow the mandatory list.
        Set set = new HashSet();

        if (mandatory != null) {
            for (int i = 0; i < mandatory.length; i++) {
                // mandatory optional APIs are listed as required
                if (ApiSettings.getInstance().isOptional(mandatory[i])) {
                    set.add(mandatory[i]);
                }
            }
        }

        /*** Mandatory and optional ********************************************/
        if (set.size() > 0) {
            JPanel mandPanel = new JPanel();
            mandPanel.setLayout(new GridLayout(0, 2));
            mandPanel.setAlignmentX(LEFT_ALIGNMENT);
            mandPanel.setMaximumSize(new Dimension(Short.MAX_VALUE,
                    Short.MAX_VALUE));
            mandPanel.setBorder(BorderFactory.createTitledBorder(
                    ToolkitResources.getString("REQUIRED")));

            for (Iterator i = set.iterator(); i.hasNext(); ) {
                mandPanel.add(new ResourceLabel((String)i.next()));
            }
            required.add(mandPanel);
            required.add(Box.createVerticalGlue());
        }

        JPanel optional = new JPanel();
        optional.setLayout(new GridLayout(0, 2));
        optional.setAlignmentX(LEFT_ALIGNMENT);
        optional.setMaximumSize(
                new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        String[][] optNames =
                ApiSettings.getInstance().getOptionalFor(p);
        debug.println(2, "Optional = {0}", (Object[][])optNames);

        // Optional Group panel

        JPanel optGroupPanel = new JPanel();
        optGroupPanel.setLayout(new GridLayout(0, 2));
        optGroupPanel.setAlignmentX(LEFT_ALIGNMENT);
        optGroupPanel.setMaximumSize(
                new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        /*** Optional Panel **************************************************/
        if (optNames != null) {

            // Each entry is a group of names. A single name becomes an independent checkbox, while
            // two or more become radio buttons sharing one ButtonGroup inside a bordered box, so
            // at most one of them can be selected.
            for (int i = 0; i < optNames.length; i++) {
                String[] names = optNames[i];
                if (names.length == 1) {
                    // optional
                    JCheckBox jb = new JCheckBox(
                            getAPIName(names[0]));
                    widgets.put(names [0], jb);
                    jb.setActionCommand(names [0]);
                    jb.addActionListener(changeListener);
                    optional.add(jb);
                } else {
                    // optional group
                    ButtonGroup optGroup = new ButtonGroup();
                    JPanel optGroup1 = new JPanel();
                    optGroup1.setLayout(new BoxLayout(optGroup1,
                            BoxLayout.Y_AXIS));
                    optGroup1.setBorder(BorderFactory.createTitledBorder(""));

                    for (int j = 0; j < names.length; j++) {
                        JRadioButton rb = new JRadioButton(
                                getAPIName(names[j]));
                        widgets.put(names [j], rb);
                        rb.setActionCommand(names [j]);
                        rb.addActionListener(changeListener);
                        optGroup.add(rb);
                        optGroup1.add(rb);
                    }

                    optGroupPanel.add(optGroup1);
                }
                hasOptional = true;
            }
        }

        // The OPTIONAL box is added only when at least one optional entry exists.
        if (hasOptional) {
            JPanel p1 = new JPanel();
            p1.setBorder(BorderFactory.createTitledBorder(
                    ToolkitResources.getString("OPTIONAL")));
            p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
            p1.setAlignmentX(LEFT_ALIGNMENT);
            p1.setMaximumSize(
                new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
            p1.add(optional);
            p1.add(optGroupPanel);
            required.add(p1);
        }
        required.add(Box.createVerticalGlue());

        /*********** Additional Panel ********************************************/
        JPanel additionalPanel = new JPanel();

        String[] additional =
                ApiSettings.getInstance().getAdditionalFor(p);

        if (additional != null) {
            debug.println(2, "Additional = {0}", (Object[])additional);
            additionalPanel.setLayout(new GridLayout(0, 2));
            additionalPanel.setAlignmentX(LEFT_ALIGNMENT);
            additionalPanel.setMaximumSize(
                    new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

            for (int i = 0; i < additional.length; i++) {
                JCheckBox jb = new JCheckBox(getAPIName(additional[i]));
                widgets.put(additional [i], jb);
                jb.setActionCommand(additional [i]);
                jb.addActionListener(changeListener);
                additionalPanel.add(jb);
            }
        }
        // The glue is added even when there are no additional APIs, but the panel is shown only
        // when that list is non-empty.
        additionalPanel.add(Box.createGlue());

        if (additional != null && additional.length > 0) {
            // The resource flag "tabbedPane", false when absent, chooses between two tabs and two
            // stacked panels with raised etched titled borders.
            if (Resources.getResources().getBoolean("tabbedPane", false)) {

                tabbedPane.addTab(platform.toString(), required);
                tabbedPane.addTab(ToolkitResources.getString("ADDITIONAL"),
                        additionalPanel);

                detailPanel.add(tabbedPane);
            } else {
                detailPanel.add(required);
                detailPanel.add(additionalPanel);

                Border border = BorderFactory.createEtchedBorder(
                        EtchedBorder.RAISED);
                required.setBorder(
                        BorderFactory.createTitledBorder(
                        border, platform.toString()));
                additionalPanel.setBorder(
                        BorderFactory.createTitledBorder(
                        border, ToolkitResources.getString("ADDITIONAL")));
            }
        } else {
            detailPanel.add(required);
        }

        detailPanel.add(Box.createGlue());

        // Defaults are selected before dependency rules are wired, so the first setEnablement
        // below can disable and clear a default whose prerequisites are not selected.
        initValues(p);

        // set up dependencies

        String[] dependencies = ApiSettings.getInstance().getDependencies();
        debug.println(2, "widgets: {0}", widgets);

        // Each dependency string parses into two arrays: observables in tmp[0] and observers in
        // tmp[1]. Names without a button on this platform are dropped. When no observable remains,
        // no listener is made and the observers stay enabled.
        for (int i = 0; i < dependencies.length; i++) {
            String[][] tmp =
                    ApiSettings.getInstance().parseDependency(dependencies[i]);

            ArrayList obs = new ArrayList();
            ArrayList dep = new ArrayList();

            debug.println(2, "parsed observables: {0}", (Object[])tmp[0]);

            for (int j = 0; j < tmp[0].length; j++) {
                if (widgets.get(tmp[0][j]) != null) {
                    obs.add(tmp[0][j]);
                }
            }

            debug.println(2, "parsed observers: {0}", (Object[])tmp[1]);

            for (int j = 0; j < tmp[1].length; j++) {
                if (widgets.get(tmp[1][j]) != null) {
                    dep.add(tmp[1][j]);
                }
            }

            debug.println(2, "obs: {0}", obs);
            debug.println(2, "deps: {0}", dep);

            if (obs.size() > 0) {
                DependancyListener d = new DependancyListener(
                        (String[])obs.toArray(new String[0]),
                        (String[])dep.toArray(new String[0]));
                // Applies the rule immediately, since the listener otherwise acts only on later
                // item changes.
                d.setEnablement();
            }
        }

        updateUI();
    }


    /**
     * When project settings are loaded, selecting the saved platform in the combo notifies its
     * action listeners. That rebuilds the widgets for the platform before the profile,
     * configuration and optional selections are matched against them. Otherwise the default
     * platform and its default APIs are used.
     */
    private void initValues() {
        ProjectSettings ps = ProjectSettings.getInstance();
        if (ps.isLoaded()) {

            platformCombo.setSelectedItem(getPlatformNamed(ps.getProperty("platform")));

            if (ps.getProperty("profile") != null) {
                for (Enumeration i = profileGroup.getElements(); i.hasMoreElements(); ) {
                    JRadioButton rb = (JRadioButton)i.nextElement();
                    if (rb.getActionCommand().equals(ps.getProperty("profile"))) {
                        profileGroup.setSelected(rb.getModel(), true);
                        break;
                    }
                }
            }

            if (ps.getProperty("configuration") != null) {
                for (Enumeration i = configGroup.getElements(); i.hasMoreElements(); ) {
                    JRadioButton rb = (JRadioButton)i.nextElement();
                    if (rb.getActionCommand().equals(ps.getProperty("configuration"))) {
                        configGroup.setSelected(rb.getModel(), true);
                        break;
                    }
                }
            }

            for (Enumeration i = widgets.elements(); i.hasMoreElements(); ) {
                try {
                    JToggleButton b = (JToggleButton)i.nextElement();
                    debug.println(2, "{0} = {1}", b.getActionCommand(), ps.getProperty(b.getActionCommand()));
                    // Only optional APIs are restored. A missing property gives
                    // Boolean.valueOf(null), which is false, so an optional API absent from the
                    // settings ends up unselected.
                    if (ApiSettings.getInstance().isOptional(b.getActionCommand())) {
                        b.setSelected(Boolean.valueOf(
                                ps.getProperty(b.getActionCommand())).booleanValue());
                    }
                } catch (ClassCastException cce) {}
            }

        } else {
            String defaultPlatform =
                    ApiSettings.getInstance().getDefaultPlatform();

            platformCombo.setSelectedItem(getPlatformNamed(defaultPlatform));
            // setSelectedItem above already rebuilt the widgets through the combo's listener; this
            // call selects the platform defaults again and marks the panel changed.
            initValues(defaultPlatform);
        }
    }

    /**
     * Selects every default API listed for the platform, so each listed name must have a button in
     * widgets. Also sets hasChanged, so a freshly defaulted panel counts as changed.
     */
    private void initValues(String platform) {
        String[] list =
                ApiSettings.getInstance().getDefaultsFor(platform);

        for (int i = 0; list != null && i < list.length; i++) {
            ((AbstractButton)widgets.get(list[i])).setSelected(true);
        }
        hasChanged = true;
    }

    /*
     * Stores the current selections in the project settings.
     */
    public void updateModel() {
        // Profile and configuration are written only when a radio button in their group is
        // selected. When a group has no buttons because the value is fixed by the mandatory list,
        // no key is written for it. Optional APIs are written as "true" or "false".
        ProjectSettings ps = ProjectSettings.getInstance();
        ps.init();
        ps.setProperty("platform", ((Platform)platformCombo.getSelectedItem()).name());
        if (profileGroup.getSelection() != null) {
            ps.setProperty("profile", profileGroup.getSelection().getActionCommand());
        }
        if (configGroup.getSelection() != null) {
            ps.setProperty("configuration", configGroup.getSelection().getActionCommand());
        }
        ApiSettings apiSettings = ApiSettings.getInstance();

        for (Enumeration i = widgets.elements(); i.hasMoreElements(); ) {
            try {
                JToggleButton b = (JToggleButton)i.nextElement();
                if (apiSettings.isOptional(b.getActionCommand())) {
                    ps.setProperty(b.getActionCommand(), Boolean.toString(b.isSelected()));
                }
            } catch (ClassCastException cce) {}
        }
    }

    public boolean hasChanged() {
        return hasChanged;
    }

    /**
     * Observers are notified on every platform combo action, after the widgets are rebuilt and
     * before that platform's snapshot is restored.
     */
    public void addPlatformObserver(Observer o) {
        platformListener.addObserver(o);
    }

    /**
     * Adds the listener to the current profile buttons and remembers it, so setupTabsForPlatform
     * can attach it to the buttons made for later platforms.
     */
    public void addProfileListener(ActionListener l) {
        profileListeners.add(l);

        // Now go through the current list of widgets and attach the listener
        for (Enumeration i = profileGroup.getElements();
             i.hasMoreElements(); ) {
            JRadioButton rb = (JRadioButton)i.nextElement();
            rb.addActionListener(l);
        }
    }

    public void addConfigListener(ActionListener l) {
        configListeners.add(l);

        // Now go through the current list of widgets and attach the listener
        for (Enumeration i = configGroup.getElements();
             i.hasMoreElements(); ) {
            JRadioButton rb = (JRadioButton)i.nextElement();
            rb.addActionListener(l);
        }
    }

    /**
     * Returns the selected profile's action command. When there are no profile buttons, it returns
     * the first profile mandatory for the current platform, as rbSelected works out.
     */
    public String profileSelected() {
        debug.println(2, "profileSelected>>{0} ; {1}", profileGroup,
                ApiSettings.getInstance().getProfiles());
        return rbSelected(profileGroup, ApiSettings.getInstance().getProfiles());
    }

    public String configSelected() {
        debug.println(2, "profileSelected>>{0} ; {1}", profileGroup,
                ApiSettings.getInstance().getProfiles());
        return rbSelected(configGroup, ApiSettings.getInstance().getConfigurations());
    }

    /**
     * If the group has buttons but none is selected, getSelection() is null and this returns null. With
     * no buttons, the first name in names that is also mandatory for the selected platform is
     * returned, or null if there is none.
     */
    public String rbSelected(ButtonGroup bg, String[] names) {

        String x = null;

        if (bg.getButtonCount() > 0) {
            x = bg.getSelection() != null ? bg.getSelection().getActionCommand() : null;
            debug.println(2, "value = {0}", x);
        } else { //If there are no buttons, then look for this one defaulted in the mandatory.  Just get the first one raw
            String platform =
                    ((Platform)platformCombo.getSelectedItem()).name();
            debug.println(2, "platform = {0}", platform);
            String[] mandatory =
                    ApiSettings.getInstance().getMandatoryFor(platform);
            debug.println(2, "mandatory = {0}", mandatory);

            // Names are scanned in the order given, and the first one that appears anywhere in the
            // mandatory list wins; the x == null test stops the outer loop after the inner break.
            for (int i = 0; x == null && i < names.length; i++) {
                for (int j = 0; j < mandatory.length; j++) {
                    if (names[i].equals(mandatory[j])) {
                        x = names[i];
                        break;
                    }
                }
            }
        }

        return x;
    }

    /**
     * Matches on the internal name, not the display name; returns null when no platform has that
     * name.
     */
    private Platform getPlatformNamed(String pName) {
        for (int i = 0; i < platforms.length; i++) {
            if (platforms[i].name().equals(pName)) {
                return platforms[i];
            }
        }
        return null;
    }

    /**
     * Save platform properties so that the user does not have to reselect
     * APIs every time the platform changes.
     */
    private void saveProperties() {
        // Built fresh each time and stored under the current platform's internal name, replacing
        // that platform's earlier snapshot.
        Properties p = new Properties();

        p.setProperty("platform", ((Platform)platformCombo.getSelectedItem()).name());
        if (profileGroup.getSelection() != null) {
            p.setProperty("profile", profileGroup.getSelection().getActionCommand());
        }
        if (configGroup.getSelection() != null) {
            p.setProperty("configuration", configGroup.getSelection().getActionCommand());
        }
        ApiSettings apiSettings = ApiSettings.getInstance();

        for (Enumeration i = widgets.elements(); i.hasMoreElements(); ) {
            try {
                JToggleButton b = (JToggleButton)i.nextElement();
                if (apiSettings.isOptional(b.getActionCommand())) {
                    p.setProperty(b.getActionCommand(), Boolean.toString(b.isSelected()));
                }
            } catch (ClassCastException cce) {}
        }

        platformProperties.put(((Platform)platformCombo.getSelectedItem()).name(), p);
    }

    /**
     * Restores the snapshot for the platform now in the combo. With none saved yet it returns, and
     * the defaults applied by setupTabsForPlatform stay. A stored profile or configuration that
     * matches no button leaves that group's selection as it is.
     */
    private void loadProperties() {
        Properties p = (Properties)platformProperties.get(((Platform)platformCombo.getSelectedItem()).name());

        if (p == null) {
            return;
        }

        platformCombo.setSelectedItem(getPlatformNamed(p.getProperty("platform")));

        if (p.getProperty("profile") != null) {
            for (Enumeration i = profileGroup.getElements(); i.hasMoreElements(); ) {
                JRadioButton rb = (JRadioButton)i.nextElement();
                if (rb.getActionCommand().equals(p.getProperty("profile"))) {
                    profileGroup.setSelected(rb.getModel(), true);
                    break;
                }
            }
        }

        if (p.getProperty("configuration") != null) {
            for (Enumeration i = configGroup.getElements(); i.hasMoreElements(); ) {
                JRadioButton rb = (JRadioButton)i.nextElement();
                if (rb.getActionCommand().equals(p.getProperty("configuration"))) {
                    configGroup.setSelected(rb.getModel(), true);
                    break;
                }
            }
        }

        for (Enumeration i = widgets.elements(); i.hasMoreElements(); ) {
            try {
                JToggleButton b = (JToggleButton)i.nextElement();
                debug.println(2, "{0} = {1}", b.getActionCommand(), p.getProperty(b.getActionCommand()));
                if (ApiSettings.getInstance().isOptional(b.getActionCommand())) {
                    b.setSelected(Boolean.valueOf(
                            p.getProperty(b.getActionCommand())).booleanValue());
                }
            } catch (ClassCastException cce) {}
        }
    }

     /**
      * Prefers the display name ApiSettings gives for the key and falls back to the
      * ToolkitResources string for the key when that is null.
      */
     private String getAPIName(String key) {

         String name = ApiSettings.getInstance().getApiNameFor(key);
         if (name != null) {
             return name;
         }
         return ToolkitResources.getString(key);
    }

}
