package com.sun.kvem.extension.modules;

import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.EmulatorEvent;
import com.sun.kvem.extension.EmulatorListener;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.netmon.gui.NetMonFrame;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.InvisibleProperty;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * This extension is responsible for Network Monitoring functionality in
 * KToolkit.
 *
 */

public class NetmonExtension extends SimpleExtension {

    public static final String PROP_PREF = "kvem.netmon.";
    public static final String NETMON_ENABLED = PROP_PREF + "enable";
    static final Debug debug = Debug.create(NetmonExtension.class);

    NetmonEventListener  emuListener = new NetmonEventListener(this);
    NetMonFrame          netmonFrame;
    boolean              autoClose = false;
    ExtensionModuleManager   extMgr;

    public NetmonExtension(ExtensionModuleManager manager) {
        super(manager);
        this.extMgr = manager;
        manager.addEmulatorListener(emuListener);
        // The second argument names the method run by this utility, so it must match openOffline.
        addUtility(ToolkitResources.getString("NETMON_OPEN_SESSION"), "openOffline", ToolkitResources.getString("NETMON_OPEN_SESSION_SHORTCUT"));
    }

    // Overriding setProperties is needed only to automatically change the
    // AutoClose preference
    public void setProperties(Properties pref) {
        // Read after the base class stores the properties; a missing autoclose key means false.
        super.setProperties(pref);
        autoClose = Boolean.valueOf(pref.getProperty("kvem.netmon.autoclose","false")).
                booleanValue();
    }

    public String getName() {
        return ToolkitResources.getString("NETMON_EXT_NAME");
    }

    public String getLabel() {
        return ToolkitResources.getString("NETMON_LABEL");
    }

    public int getMnemonic() {
        return (int)ToolkitResources.getString("NETMON_LABEL_SHORTCUT").charAt(0);
    }

    public String getDescription() {
        return ToolkitResources.getString("NETMON_DESCIPTION");
    }

    /**
     * Opens the monitor for a saved session, not tied to a running emulator; if no file is chosen,
     * the new frame is disposed at once.
     */
    public void openOffline() {
	netmonFrame = new NetMonFrame(properties, false);
	boolean filechosen = netmonFrame.openLoadDialog();
	if (filechosen == false) {
	    netmonFrame.dispose();
	}
    }

    /**
     * Creates <code>EditableProperty</code> array and fills it with appropriate
     * objects
     * @param pref Properties array
     * @return EditableProperty array
     */
    protected EditableProperty[] createPropertyEditors(Properties pref) {
        try {
            // The jammode property is kept as an invisible editor so the listener can read it, but
            // createGUI shows only the first entry.
            return new EditableProperty[] { new BooleanProperty(pref,
            ToolkitResources.getString("NETMON_CHECKBOX_ENABLE_TITLE"), NETMON_ENABLED),
            new InvisibleProperty(pref, "jammode")};
        } catch(RuntimeException rt) {
            // Logs the failure before rethrowing so construction errors are recorded.
            debug.exception(1, rt);
            throw rt;
        }
    }

    protected void createGUI(Container container, EditableProperty[] props) {
        container.add(props[0].createUI(), BorderLayout.NORTH);
    }

    /**
     * @return Properties of this component
     */
    private Properties getProperties() {
        return properties;
    }

    /*
     * @return Frame of associated emulator
     */
    protected Frame findDeviceFrame() {
        return (Frame) SwingUtilities.
        windowForComponent(Screen.getInstance().getComponent());
    }

    /**
     * This listener controls session starts and ends, midlet starts and end of
     * emulator's session.
     */
    private class NetmonEventListener implements EmulatorListener {
        NetmonExtension ext;

        public NetmonEventListener(NetmonExtension ext) {
            this.ext = ext;
        }

        /**
         * This method is invoked on emulator session start. After that Screen
         * is initialized, but no execution started i.e. midlets are not
         * running.
         *
         */
        public void sessionStarted(EmulatorEvent e) {
            // Jammode indicates that session started to perform some
            // operations via jam command line argument
            String jam_mode = getProperties().getProperty("jammode");

            // Get enabled property's state;
            // true - netmon is enabled in preferences;
            // false otherwise
            boolean enabled = Boolean.valueOf(
                    getProperties().getProperty(NETMON_ENABLED)).booleanValue();

            // If not in jam mode and netmon enabled
	    boolean jammode = !jam_mode.equals("list") && !jam_mode.equals("storageNames") &&
                    !jam_mode.equals("remove");
            // The frame is created only when jammode is none of list, storageNames or remove and
            // monitoring is enabled; a missing jammode property throws NullPointerException.
            if (jammode && enabled) {
                ext.netmonFrame = new NetMonFrame(ext.getProperties(), true);
                ext.netmonFrame.setVisible(true);
            }
        }

        /**
         * This method is invoked when session of the emulator is closing.
         */
        public void sessionEnded(EmulatorEvent e) {
            // Nothing here
        }

        /**
         * This method is invoked when execution of the midlet starts
         */
        public void executionStarted(EmulatorEvent e) {
            // Get enabled property's state;
            // true - netmon is enabled in preferences;
            // false otherwise
            boolean enabled = Boolean.valueOf(
                    getProperties().getProperty(NETMON_ENABLED)).booleanValue();

            // If enabled
            if (enabled && netmonFrame != null) {
                // Links the monitor to the emulator's window once execution has started and the
                // screen exists.
                Frame deviceFrame = ext.findDeviceFrame();
                netmonFrame.setDeviceFrame(deviceFrame);
            }
        }

        /**
         * This method is invoked when execution of the midlet ends
         */
        public void executionEnded(EmulatorEvent e) {
            // Get enabled property's state;
            // true - netmon is enabled in preferences;
            // false otherwise
            boolean enabled = Boolean.valueOf(
                    getProperties().getProperty(NETMON_ENABLED)).booleanValue();

            // If enabled
            if (ext != null && enabled && netmonFrame != null) {
                // If needed, then close netmon
                if (autoClose) {
                    // With autoclose, the recorded data is cleared and the frame hidden and
                    // disposed; otherwise the frame stays open and only capture stops.
                    netmonFrame.clearAll();
                    netmonFrame.setVisible(false);
                    netmonFrame.dispose();
                } else {
                    netmonFrame.stop();
                }
                // The listener unregisters after the first execution ends, so later executions on
                // this extension get no monitor events.
                extMgr.removeEmulatorListener(this);
            }
        }

        /**
         * This method is not used in netmon.
         */
        public void midletStarted(EmulatorEvent e) {
        }

        /**
         * This method is not used in netmon.
         */
        public void midletEnded(EmulatorEvent e) {
        }

    } // class NetmonEventListener
}
