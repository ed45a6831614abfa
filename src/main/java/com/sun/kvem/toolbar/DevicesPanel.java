/*
 * Shows the emulator devices of one platform as a grid of icon toggle buttons and tracks which one
 * is selected. The constructor reads the properties of each listed device once, groups device
 * names by their platform property, records each device's network, and then builds the grid for
 * the default platform. actionPerformed rebuilds the grid for the currently selected platform,
 * filtered by the selected network; both it and a button click pass the event on to deviceUpdater.
 * The chosen button is kept in a static field, so the selected device is shared by all instances.
 * A popup on each button opens a window that lists the device's property entries.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.DevicePropertyManager;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class DevicesPanel extends JPanel implements ActionListener {

   /**
    * Maps a platform name to an ArrayList of device names, in the order the device property
    * manager lists them. A device without a platform property is filed under the null key.
    */
   private Map platformToDevices = new HashMap();
   private Map nameToIcon = new HashMap();
   /**
    * Static, so one selected button is shared by every DevicesPanel. Its tooltip text is the
    * device name that getSelectedDeviceName returns.
    */
   private static JToggleButton selected;
   private ActionListener deviceUpdater;
   private Box box;
   private JFrame parentFrame;
   /**
    * Both tables are refilled by getDevicePropertiesForPanel just before the properties window is
    * opened, so they always describe the device whose popup was used last.
    */
   private Hashtable deviceProps;
   private Hashtable devicePropsCategory;
   /**
    * Device name to its network property. The value is null when the device does not define one.
    */
   private Map deviceToNetwork = new HashMap();


   public DevicesPanel(JFrame parentFrame, ActionListener deviceUpdater, String selectedDeviceName) {
	   this.parentFrame = parentFrame;
       setLayout(new BorderLayout());
       box = new Box(BoxLayout.Y_AXIS);

       this.deviceUpdater = deviceUpdater;
       
       ApiSettings.getInstance().getPlatforms();
       DevicePropertyManager dpm = ProfileEnvironment.getDevicePropertyManager();
       String[] deviceNames = dpm.getDeviceList();
       for (int i = 0; i < deviceNames.length; i++) {
           String deviceName = deviceNames[i];
           // The icon is stored before the properties are read, so a device that is skipped below
           // still has an icon entry.
           nameToIcon.put(deviceNames[i], new ImageIcon(ToolkitDirs.LIB + "devices" + File.separator +
                   deviceNames[i] + File.separator + "Icon.png"));
           // If the properties cannot be read, the device is skipped.
           Properties props = null;
           try {
               props = dpm.getDeviceProperties(deviceName);
           } catch (IOException e) {
               continue;
           }
           String platformName = (String) props.get("platform");
           ArrayList platformDevices = (ArrayList)platformToDevices.get(platformName);
           String networkName = (String) props.get("network");
           deviceToNetwork.put(deviceName,networkName);
           if (platformDevices == null) {
               platformDevices = new ArrayList();
               platformToDevices.put(platformName, platformDevices);
           }
           platformDevices.add(deviceName);
       }
       // Calls the two-argument overload, which applies no network filter, so the initial grid
       // shows every device of the default platform.
       updateDevices(ApiSettings.getInstance().getDefaultPlatform(),selectedDeviceName);
       add(box,BorderLayout.NORTH);
   }

    public void actionPerformed(ActionEvent ae) {
        updateDevices(ApiSettings.getInstance().getSelectedPlatformName());
        deviceUpdater.actionPerformed(ae);
    }


    public void updateDevices(String platform) {
        ArrayList devices = (ArrayList)platformToDevices.get(platform);
        // Keeps a copy of the full list. Entries are removed from the stored list itself, and this
        // copy drives the loop so that index shifting from those removals cannot skip devices.
        ArrayList toDeviceList = new ArrayList(devices);
        if (!"GENERIC".equals(platform)) {
            String networkName = MainWindow.getSelectedNetwork();
            if (!"All".equals(networkName)) {
                for (int i =0; i < toDeviceList.size(); i++) {
                    String dn = (String)deviceToNetwork.get((String)toDeviceList.get(i));
                    if (!networkName.equals(dn)){
                        // Example: with devices [A on net X, B on net Y] and network X selected, B
                        // is removed here, so the stored list becomes [A].
                        devices.remove(toDeviceList.get(i));
                    }
                }                
            } 
           
        }
        if (devices.size() != 0) {
            // The first device left after filtering becomes the selection. An empty list passes
            // "", which the overload renders as an empty grid with the buttons disabled.
            updateDevices( platform, (String)devices.get(0) );
        } else {
           updateDevices(platform,"");
        }
        // Must run after the grid is built. The overload reads the filtered list from the map, and
        // this line then restores the unfiltered copy so the next filter starts from all devices.
        platformToDevices.put(platform, toDeviceList);
    }

    private void updateDevices( String platform, String toSelect) {
        ArrayList devices = (ArrayList)platformToDevices.get(platform);
        box.removeAll();
        setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString(platform)));
        // With no devices, the toolbar buttons are disabled and the border shows only the platform
        // title.
        if (devices.size() == 0) {
            MainWindow.enableButtons(false);
            repaint();
            return;
        }
        MainWindow.enableButtons(true);
        // Lays out rows of four. Example: 6 devices gives fullRows 1, so row 0 holds 4 and row 1
        // holds 6 % 4 = 2. With 8 devices the extra last row has a count of 0 and is added as an
        // empty line.
        int fullRows = devices.size() / 4;
        for (int r=0; r<=fullRows; r++) {
            int count = 4;
            if (r == fullRows) {
                count =  devices.size() % 4;
            }
            JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT));
            for (int i=0; i<count; i++) {
                String deviceName = (String)devices.get(r*4 + i);
                JToggleButton button = createButton(deviceName);
                line.add(button);
                // If no device matches toSelect, the static selected is not changed here.
                if (deviceName.equals(toSelect)) {
                    button.setSelected(true);
                    selected = button;
                }
            }
            box.add(line);
        }
        repaint();
    }

    /**
     * Shows a popup menu that opens the device properties window,
     * enabled only if the device defines a header.
     */
    private class PopupListener extends MouseAdapter {
        private JPopupMenu popup;
        private DevicePropertyManager devicePropertyManager  = ProfileEnvironment.getDevicePropertyManager();
        
        /**
         * The menu label and enabled state are fixed when the listener is created. The item is
         * enabled only when device.header.1 exists, and the spec URL is read once at this point.
         */
        PopupListener(final String deviceName) {
            popup = new JPopupMenu();
            final String url = getDeviceSpecUrl(deviceName);
            String itemName = null;
            boolean active = true;
            if (isHeaderWasSet(deviceName)) {
            	itemName = ToolkitResources.getString("DEVICE_SPEC");
            } else {
            	itemName = ToolkitResources.getString("DEVICE_SPEC_NOT_AVAIL");
            	active = false;
            }
            JMenuItem deviceAPI = new JMenuItem(itemName);
            deviceAPI.setEnabled(active);
            deviceAPI.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                	//load a window with device settings
            		getDevicePropertiesForPanel(deviceName);
            		new DevicePropertiesWindow(parentFrame,deviceName,deviceProps,devicePropsCategory,url);
                }
            });
            popup.add(deviceAPI);
        }

        /**
         * Both the press and the release are checked, because the popup trigger comes on a
         * different one of these events depending on the platform.
         */
        public void mousePressed(final MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(final MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(final MouseEvent e) {
            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(),
                e.getX(), e.getY());
            }
        }
    }

    /**
     * Returns the spec.url property, or null when it is absent or the properties cannot be read.
     */
    private String getDeviceSpecUrl(String deviceName) {
        DevicePropertyManager devicePropertyManager  = ProfileEnvironment.getDevicePropertyManager();
        String url = null;
        Properties props = null;
        try {
            props = devicePropertyManager.getDeviceProperties(deviceName);
        } catch (IOException e) {
            return url;
        }
        url = (String)props.get("spec.url");
        return url;
    }
    /**
     * True only when the device defines device.header.1. A read failure counts as no header.
     */
    private boolean isHeaderWasSet(String deviceName) {
    	DevicePropertyManager devicePropertyManager  = ProfileEnvironment.getDevicePropertyManager();
        Properties props = null;
        try {
            props = devicePropertyManager.getDeviceProperties(deviceName);
        } catch (IOException e) {
            return false;
        }
        	String prop1 = (String)props.get("device.header." + 1);
        	if(prop1 != null)
        		return true;
        	else
        		return false;
    }
    /**
     * Copies device.prop* entries into deviceProps and device.header* entries into
     * devicePropsCategory, replacing the previous contents of both tables. A value whose first
     * character is ':' is reported on standard output and skipped.
     */
    private void getDevicePropertiesForPanel(String deviceName) {
    	deviceProps = new Hashtable();
    	devicePropsCategory = new Hashtable();
    	DevicePropertyManager devicePropertyManager  = ProfileEnvironment.getDevicePropertyManager();
        Properties props = null;
        try {
            props = devicePropertyManager.getDeviceProperties(deviceName);
        } catch (IOException e) {
        }
        Enumeration e =  props.keys();
        while (e.hasMoreElements()) {
        	 String key = (String)e.nextElement();
        	 if(key.startsWith("device.prop")) {
        		 String prop = props.getProperty(key);
        		 if(prop.indexOf(":") ==  0 ) {
        			 System.out.println("No ':' sign in the following line: " + prop +
                             "in the properties file of " + deviceName);
        		 } else {
        			 deviceProps.put(key, prop);
        		 }
        	 }
        	 if(key.startsWith("device.header")) {
        		 String prop = props.getProperty(key);
        		 if(prop.indexOf(":") ==  0 ) {
        			 System.out.println("No ':' sign in the following line: " + prop +
                             "in the properties file of " + deviceName);
        		 } else {
        			 devicePropsCategory.put(key, prop);
        		 }
        	 }
        }

    }
    private void showURL(String url) {
        boolean isWin = false;
        String os = System.getProperty("os.name");
        // In cmd.exe '&' separates commands, and '^' escapes it, so an '&' in a URL query stays
        // part of the argument to start.
        String tmpUrl = url.replaceAll("&","^&");
        if (os != null && os.startsWith("Windows")) {
            isWin = true;
        }
        try {
            if (isWin) {
                String exec = "cmd.exe /c start " + tmpUrl;
                Runtime.getRuntime().exec(exec);
            } else {
                System.out.println("Use your browser to access "+tmpUrl);
            }
        } catch (IOException e) {

        }
    }

    /**
     * Makes the toggle buttons act as a single-choice group through the static selected field.
     */
    private class SelectedListener implements ActionListener {
        private JToggleButton button;

        public SelectedListener(JToggleButton button) {
            this.button = button;
        }

        public void actionPerformed(ActionEvent ae) {
           // Clicking the button that is already selected would toggle it off, so it is set back
           // on and no update is sent.
           if (selected == button) {
               selected.setSelected(true);
               return;
           }
           if(selected != null)
           selected.setSelected(false);
           selected = button;
            deviceUpdater.actionPerformed(ae);
        }

    }


    private JToggleButton createButton(String deviceName) {
       JToggleButton toggle = new JToggleButton();
       toggle.setBorderPainted(false);
        toggle.setIcon((Icon)nameToIcon.get(deviceName));
       toggle.setVerticalTextPosition(SwingConstants.BOTTOM);
       toggle.setHorizontalTextPosition(SwingConstants.CENTER);
       // The tooltip doubles as storage for the device name, which getSelectedDeviceName and
       // getSelected read back.
       toggle.setPreferredSize(new Dimension(100,100));
       toggle.setToolTipText(deviceName);
       toggle.addActionListener(new SelectedListener(toggle));
       toggle.addMouseListener(new PopupListener(deviceName));
       return toggle;

   }


    /**
     * Wraps a button in a panel with the device name shown as a label centred beneath it.
     */
    private Component createButtonPanel(JToggleButton button, String deviceName) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(button,BorderLayout.CENTER);
        JLabel label = new JLabel(deviceName);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        labelPanel.add(label);
        panel.add(labelPanel,BorderLayout.SOUTH);
        return panel;
    }

    public static String getSelectedDeviceName() {
        if (selected != null) {
            return selected.getToolTipText();
        } else {
            return null;
        }
    }

    /**
     * Same result as getSelectedDeviceName. The state is static, so it does not depend on which
     * instance is asked.
     */
    public String getSelected() {
        if(selected != null)
        return selected.getToolTipText();
        else
        return null;
    }
    

}
