/*
 * Shows a window where the user picks an emulator and launches one of the utilities that its
 * devices' extension modules supply. createUI makes a modal JDialog under a parent frame, or a
 * standalone JFrame when there is none. It fills the window with a UtilityManagerPanel, which
 * createUtilityManagerPanel builds from the deviceEmulators and devicePrefs maps, and adds a
 * Launch and Close button row. A double-click on a table cell, the Launch button and the Enter key
 * all reach launch, which calls the selected Utility. main runs the window on its own after
 * starting a KeepAliveConnection, hiding components named by -Xexclude arguments.
 */
package com.sun.kvem.preferences;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.KeepAliveConnection;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.modules.Utility;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.UIAction;
import com.sun.kvem.util.Utils;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Utilities dialog holder.
 *
 */
public class Utilities extends AbstractConfiguration {
    private static final Debug debug = Debug.create(Utilities.class);

    /**
     * Created in createUI before getButtonPanel, which adds a selection listener to it; null until
     * createUI runs.
     */
    private UtilityManagerPanel utilityManagerPanel;

    /** Create a new Utilities object */
    public Utilities(JFrame parentFrame,
                     ProfileConfiguration config,
                     String[] devices) {
        super(parentFrame, config, devices);
    }

    protected String getIconName() {
        return "utils_16.png";
    }

    public static void main(String[] args) throws IOException {
        // Set before construction so that createUI sees exitAtEnd and applies the look and feel.
        standalone = true;
        exitAtEnd = true;

        Utilities utilities;
        ProfileEnvironment pe = new ProfileEnvironment();
        ProfileConfiguration pc = (ProfileConfiguration)
            pe.createConfiguration();
        String[] devices = pc.getDeviceList();
        
        // Loads saved preferences from preferencesLocation into the configuration before the
        // window is built from it.
        pc.setFromProperties(
            (new PropertiesFile(preferencesLocation)).getPropertiesList());

        // Invalid keep-alive arguments end the process with status 1 before any window is built.
        if (!Utils.validateKeepAliveArgs("utils", args)) {
            System.exit(1);
        }

        KeepAliveConnection conn = new KeepAliveConnection();
        // Only the arguments left after processArgv are scanned for -Xexclude options below.
        String[] argv = conn.processArgv(args);
        conn.setCallback(KeepAliveConnection.CALLBACK_EXIT);
        conn.run();

        debug.println(1, "Running Utilities, argv = {0}", argv);

        utilities = new Utilities(null, pc, devices);

        for (int i = 0; i < argv.length; i++) {
            String arg = argv[i];
            
            debug.println(2, "Parsing {0}", arg);

            if (arg.startsWith("-Xexclude:")) {
                String device = arg.substring("-Xexclude:".length());
                // Splits at the first colon: -Xexclude:a:b calls setVisibleComponents(a, b,
                // false), -Xexclude:b passes null as the first argument, and -Xexclude:a:b:c gives
                // a and b:c.
                int colon = device.indexOf(":");
                if (colon == -1) {
                    utilities.setVisibleComponents(null, device, false);
                } else {
                    utilities.setVisibleComponents(device.substring(0, colon),
                        device.substring(colon + 1), false);
                }
            }            
        }
        
        utilities.edit();
    }

    /** Constructs and pack()s the Utilities JFrame. Note that this must
     * be setVisible(true)'d to be shown.
     */
    protected void createUI() {
        // Override
        UIManager.put("TabbedPane.tabInsets", new Insets(2, 1, 2, 1));

        // With a parent frame the window is a modal JDialog; without one it is a JFrame whose
        // close box runs cancel.
        if (parentFrame != null) {
            window = new JDialog(parentFrame, true);
            ((JDialog)window).setTitle(getDisplayName());
        } else {
            window = new JFrame(getDisplayName());
            setWindowIcon();

            window.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });
        }
        
        AccessibleContext ac = window.getAccessibleContext();
        ac.setAccessibleName(getAccessibleName());
        ac.setAccessibleDescription(getAccessibleDescription());

        if (exitAtEnd) {
            WindowUtils.setLookAndFeel();
        }
        
        // Runs before createUtilityManagerPanel, which reads the deviceEmulators and devicePrefs
        // maps.
        initPrefClasses(devices);

        Container cp = ((RootPaneContainer)window).getContentPane();

        utilityManagerPanel = createUtilityManagerPanel();
        // Must be registered before the panel's first resize, because UtilityManagerPanel only
        // stores this listener and attaches it when it builds its table on that resize.
        utilityManagerPanel.addLayoutTableDoubleClickListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Only the second click of a pair launches; a single click just selects the
                    // cell.
                    if (e.getClickCount() == 2)
                        launch();
                }
            });
        cp.add(BorderLayout.CENTER, utilityManagerPanel);
        // Comes after the panel is created because getButtonPanel adds a selection listener to
        // utilityManagerPanel.
        cp.add(BorderLayout.SOUTH, getButtonPanel());
        // Epicly magic numbers below
        window.pack();
        // The fixed 300 by 500 size replaces the packed size, and the window is then made
        // non-resizable.
        window.setSize(300, 500);
        WindowUtils.center(window, parentFrame);

        if (window instanceof JFrame) {
            ((JFrame)window).setResizable(false);
        } else {
            ((JDialog)window).setResizable(false);
        }
    }

    private UtilityManagerPanel createUtilityManagerPanel() {
        // devices maps each emulator name to a Vector of its device names; utilities maps each
        // device name to a Utility array.
        Map devices = new HashMap();
        Map utilities = new HashMap();

        Iterator itr = deviceEmulators.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry)itr.next();
            String device = (String)entry.getKey();
            String emulator = (String)entry.getValue();
            // put device dname under the right vector of the
            // emulators hash keyed by the emulator name
            Vector emulatorDevices;
            // Gets or creates the Vector: the entries d1->e and d2->e yield e->[d1, d2].
            if ((emulatorDevices =
                (Vector)devices.get(emulator)) == null) {
                devices.put(emulator, emulatorDevices = new Vector());
            }
            emulatorDevices.add(device);
        }

        // initialize utilities
        itr = devicePrefs.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry)itr.next();
            String deviceName = (String)entry.getKey();
            PreferencesUI deviceUI = (PreferencesUI)entry.getValue();
            // loop through each module and get its modules
            ExtensionModule[] modules = deviceUI.getModules();
            Vector utilsPerDevice = new Vector();
            // if any modules have utilities, map the device with its
            // utilities
            for (int i = 0; i < modules.length; i++) {
                Utility[] utils = modules[i].getUtilities();
                // Modules without utilities add nothing, so a device whose modules supply none
                // still maps to an empty array.
                if (utils != null) {
                    for (int x = 0; x < utils.length; x++) {
                        utilsPerDevice.add(utils[x]);
                    }
                }
            }
            utilities.put(deviceName, utilsPerDevice.toArray(
                    new Utility[utilsPerDevice.size()]));
        }
        
        // A column count of 1 makes the panel lay out one utility per row.
        return new UtilityManagerPanel(devices, utilities, 1);
    }

    public void cancel() {
        super.cancel();
    }

    /**
     * These are fixed English strings, unlike the title, which comes from ToolkitResources.
     */
    protected String getAccessibleDescription() {
        return "A window for invoking emulator utilities";
    }

    protected String getAccessibleName() {
        return "Emulator utilities window";
    }

    /**
     * Supplies the utility panel of the given device UI rather than another of its panels.
     */
    protected JPanel getPanel(PreferencesUI dp) {
        return dp.getUtilPanel();
    }
    
    protected JPanel getButtonPanel() {
        // This action launches the selected utility, with Enter as its accelerator.
        Action cutAction = new UIAction(
            ToolkitResources.getString("LAUNCH"),
            null,
            ToolkitResources.getString("LAUNCH_TOOLTIP"),
            ToolkitResources.getString("LAUNCH_SHORTCUT").charAt(0),
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            false) {
                public void actionPerformed(ActionEvent e) {
                    launch();
                }
            };

        Action closeAction = new UIAction(
            ToolkitResources.getString("CLOSE"),
            null,
            ToolkitResources.getString("CLOSE_UTILITIES_TOOLTIP"),
            ToolkitResources.getString("CLOSE_SHORTCUT").charAt(0),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            true) {
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            };

        JButton closeButton = new JButton();
        closeButton.setAction(closeAction);

        JButton launchButton = new JButton();
        launchButton.setAction(cutAction);

        // Launch is enabled only while the selected table cell holds a Utility; a cell with no
        // Utility gives null.
        utilityManagerPanel.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    boolean utilitySelection =
                        ((null == utilityManagerPanel.getSelectedUtility()) ? false : true);
                    cutAction.setEnabled(utilitySelection);
                }
            });
           
        JPanel swingAdapter = new JPanel();
        JSeparator separator = new JSeparator();
        swingAdapter.setLayout(new BorderLayout(0, 11));
        swingAdapter.setBorder(new EmptyBorder(0, 12, 12, 12));
        swingAdapter.add(separator, BorderLayout.NORTH);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(launchButton);
        // A 6-pixel rigid gap separates the Launch and Close buttons.
        buttons.add(Box.createRigidArea(
                        new Dimension(6,
                                      closeButton.getHeight()))
                   );
        buttons.add(closeButton);
        swingAdapter.add(buttons, BorderLayout.EAST);
        // These action-map names tie the Enter and Escape accelerators to the two actions through
        // the WHEN_IN_FOCUSED_WINDOW input map, so they fire wherever focus is in the window.
        swingAdapter.getActionMap().put("launch", cutAction);
        swingAdapter.getActionMap().put("close", closeAction);

        InputMap keymap = swingAdapter.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        keymap.put(((KeyStroke)cutAction.getValue(Action.ACCELERATOR_KEY)),
                   "launch");
        keymap.put(((KeyStroke)closeAction.getValue(Action.ACCELERATOR_KEY)),
                   "close");
        return swingAdapter;
    }


    protected String getTopLabel() {
        return ToolkitResources.getString("EMULATORS");
    }


    public String getDisplayName() {
        return  ToolkitResources.getString("UTILITIES_TITLE");
    }

    public void ok() {
        super.ok();
    }

    public void launch() {
        // Returns quietly when nothing is selected, so Enter or a double-click with no utility
        // selected does nothing.
        Utility utility = utilityManagerPanel.getSelectedUtility();
        if (utility == null) {
            return;
        }
        debug.println(3, "Launching utillity {0}" , utility.getMethod());
        utility.call();
    }
}
