/*
 * Keeps a list of file-system roots, each a directory under the storage root's filesystem
 * subdirectory, and lets the user add or remove them from a Mount/Unmount panel. The list model is
 * static, so every panel and the static queries share one list, read from disk once. Mounting
 * prompts for a name, creates the directory, adds it to the list and queues a UI_EVENT_SYSTEM
 * event with code 6000; unmounting removes the selected entry and queues code 6001. The event
 * carries only the code, so the name is kept in a field and read back through getEventData, using
 * the same code as the key.
 */
package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FileConnEventGenPanel extends JPanel 
        implements EventGenUI, FileConnEventCodes {

    private JList rootsList;
    /**
     * Shared by all panels; each entry is a directory name ending in '/', such as "card/".
     */
    private static DefaultListModel roots = new DefaultListModel();
    private static boolean rootsLoaded = false;

    private JButton mountBtn;
    private JButton unmountBtn;
    
    private JFrame parent;
    
    /** Subdirectory of the storage root that holds the mounted roots */
    private static final String FILESYSTEM = "filesystem";
    /**
     * Built once at class load from the storage.root device property, joined to the filesystem
     * subdirectory with the platform separator.
     */
    private static String superRoot = Device.getProperty("storage.root") 
        + File.separator + FILESYSTEM;


    /**
     * Names returned by getEventData for the latest mount and unmount; each is replaced by the
     * next action of its kind.
     */
    private String newRootName;
    private String nameToRemove;


    /**
     * Roots must be loaded before createUI binds the list to them, and enableButtons needs the
     * buttons createUI makes; with no selection yet, Unmount starts disabled.
     */
    public FileConnEventGenPanel() {
        retrieveRoots();
        createUI();
        enableButtons();
    }

    
    private static void retrieveRoots() {
        // Runs at most once per class, even across several panels or calls from getMountedRoots;
        // the directory is created if absent, and only subdirectories become roots.
        if (rootsLoaded) return;
        rootsLoaded = true;
        File super_root = new File(superRoot);
        if (!super_root.exists()) {
            super_root.mkdirs();
        }
        File[] listRoots = super_root.listFiles();
        for (int i = 0; i < listRoots.length; i++) {
            if (listRoots[i].isDirectory()) {
                roots.addElement(listRoots[i].getName() + '/');
            }
        }
    }


    private void createUI() {

        JPanel panel = this;
        panel.setLayout(new BorderLayout(0, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

        JPanel rootsPanel = new JPanel();
        rootsPanel.setLayout(new BoxLayout(rootsPanel, BoxLayout.Y_AXIS));
        rootsPanel.setBorder(BorderFactory.createTitledBorder(
            ToolkitResources.getString("FILE_CONN.ROOTS")));
        rootsList = new JList(roots);
        rootsList.addListSelectionListener(new RootSelectionListener());
        rootsPanel.add(new JScrollPane(rootsList));
        panel.add(rootsPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6,0,0,0));
        mountBtn = createButton(
            ToolkitResources.getString("FILE_CONN.MOUNT"),
            ToolkitResources.getString("FILE_CONN.MOUNT_SHORTCUT"),
            ToolkitResources.getString("FILE_CONN.MOUNT_TOOLTIP"));
        mountBtn.addActionListener(new MountListener());
        // The action command matches the key getEventData answers to and the code sent in the
        // mount event.
        mountBtn.setActionCommand("6000");
        buttonPanel.add(mountBtn);
        buttonPanel.add(Box.createHorizontalStrut(4));
        unmountBtn = createButton(
             ToolkitResources.getString("FILE_CONN.UNMOUNT"),
            ToolkitResources.getString("FILE_CONN.UNMOUNT_SHORTCUT"),
            ToolkitResources.getString("FILE_CONN.UNMOUNT_TOOLTIP"));
        unmountBtn.addActionListener(new UnmountListener());    
        unmountBtn.setActionCommand("6001");
        buttonPanel.add(unmountBtn);
        panel.add(buttonPanel, BorderLayout.SOUTH);

    }

    
    public void setParent(JFrame win) {
        parent = win;
    }


    public JPanel getGUI() {
        return this;
    }


    public String getTitle() {
        return ToolkitResources.getString("FILE_CONN");
    }


    /**
     * Answers the lookup made after an injected event: key 6000 gives the last mounted name, 6001
     * the last removed one, and any other key null, so the window asks its next panel.
     */
    public String getEventData(String key) {
        if (key.equals("6000")) {
            return newRootName;
        } else if (key.equals("6001")) {
            return nameToRemove;
        }
        return null;
    }
    
    
    /** 
     * Prompts for a new root, creates it and sends a mount event.
     */
    private void mountFS() {
        // prompt user for the root path
        newRootName = new RootMountName(parent, new File(superRoot)).getNewRootName();
        // A null or empty answer sends no event and changes nothing on disk or in the list.
        if (newRootName == null || "".equals(newRootName)) {
            return;
        }
        // Brings the name into the list's trailing-slash form, so "card" becomes "card/".
        if (newRootName.charAt(newRootName.length() - 1) != '/') {
            newRootName += '/';
        }
        // create a directory
        new File(superRoot, newRootName).mkdirs();
        // process: the user has created a new root in the roots list
        roots.addElement(newRootName);
        // generating EVENT
        EventBridge.injectEvent(
            EventBridge.UI_EVENT_SYSTEM, Integer.parseInt("6000"),0,0);
    }
    

    /** 
     * Removes the selected root and sends an unmount event.
     */
    private void unmountFS() {
        // Depends on Unmount being enabled only while a row is selected, so the index is at least
        // 0; only the list entry is removed, and the directory stays on disk.
        int index = rootsList.getSelectedIndex();
        nameToRemove = (String)roots.elementAt(index);
        roots.removeElementAt(index);
        // generating EVENT
        EventBridge.injectEvent(
            EventBridge.UI_EVENT_SYSTEM, Integer.parseInt("6001"),0,0);
    }
    
    
    private void enableButtons() {
        unmountBtn.setEnabled(rootsList.getSelectedIndex() > -1);
    }
    
    /**
     * Concatenates all entries with no separator and drops the final slash, so roots "a/" and "b/"
     * give "a/b"; an empty list gives an empty string.
     */
    public static String getMountedRoots() {
        retrieveRoots();
        Enumeration elements = roots.elements();
        StringBuffer sb = new StringBuffer();
        while (elements.hasMoreElements()) {
            sb.append(elements.nextElement());
        }
        String result = sb.toString();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1 );
        }
        return result;
    }
    
    
    /**
     * Adds the slash that list entries carry, so "card" and "card/" both match.
     */
    public static boolean isMountedRoot(String root) {
        if (!root.endsWith("/")) {
            root += "/";
        }
        return roots.contains(root);
    }
    

    private static JButton createButton(String caption, String mnemonic, 
                                        String tooltip) {
        JButton button = new JButton(caption);
        // Only the first character of the mnemonic is used; a null or empty one sets no mnemonic.
        if (mnemonic != null && mnemonic.length() > 0) {
            button.setMnemonic(mnemonic.charAt(0));
        }
        button.setToolTipText(tooltip);
        return button;
    }
    

    /**
     * Re-checks the Unmount button on each selection change, disabling it when the selection is
     * cleared.
     */
    class RootSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent evt) {
            enableButtons();
        }
    }

    
    class MountListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            mountFS();
        }
    }
        

    class UnmountListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            unmountFS();
        }
    }
        
}
