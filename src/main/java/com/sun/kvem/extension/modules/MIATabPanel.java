/*
 * Provides the media identifier panel: a vertical split with a tree of resource bundle files on
 * top and a table of the selected file's resources below, usable as a settings tab or on its own.
 * When the tree selection moves, changes to the previous file are saved on one background thread
 * and the new file is read on another. writeResources and showResources serialize on this panel's
 * monitor and an ioInProgress flag, and the table is refilled on the Swing event thread.
 * initialize or reloadPath points the tree at the global resource directory derived from a project
 * directory. The two sub-panels and a clipboard live in static fields shared by all instances.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.global.ManagedResource;
import com.sun.kvem.global.ResourceException;
import com.sun.kvem.global.ResourceFile;
import com.sun.kvem.global.ui.FileNode;
import com.sun.kvem.global.ui.GlobalDropTarget;
import com.sun.kvem.global.ui.ResourceBundlesPanel;
import com.sun.kvem.global.ui.ResourcesTablePanel;
import com.sun.kvem.toolbar.ProjectSettings;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/*
 * This is the JPanel instance to be used in SettingsDialog as a new tab. Also, it is
 * used as a standalone panel in its own Frame as the Media Identifier Assistant.
 *
 * It provides read/write/modify capabilities to the resource bundle file.
 */
public class MIATabPanel extends JPanel implements SettingsTabPanel {
    
    final private static Debug debug = Debug.create(MIATabPanel.class);
    
    /**
     * Resource directory below a project when the panel is used as a settings tab; in standalone
     * mode DEFAULT_GLOBAL is used instead.
     */
    private static final String DEFAULT_PROJECT_GLOBAL = "res" + File.separator + "global";
    private static final String DEFAULT_GLOBAL = "global";
    /**
     * Last node seen by the tree listener, used to find the file whose unsaved edits must be
     * written when the selection moves.
     */
    private FileNode previousSelectedFileNode;
    private String pathToGlobal = null;
    private Properties properties;
    private Dialog parent;
    private boolean modified;
    private JProgressBar progressBar;
    /**
     * Set while a read or write of a resource file runs; it is guarded by this panel's monitor and
     * waited on by the other I/O method.
     */
    private boolean ioInProgress = false;
    /**
     * Static so other classes can reach the table and tree through the static getters; each new
     * MIATabPanel replaces both in initComponents.
     */
    private static ResourcesTablePanel resTabPanel;
    private static ResourceBundlesPanel resBundlePanel;
    private boolean isStandalone = false;
    // clipboard for resources
    private static Clipboard clipboard;

    /** Creates new form MIATabPanel */
    public MIATabPanel() {
        // initComponents must run first, since it creates the panels that the listeners below are
        // attached to.
        initComponents();
        
         // add the listener to table 
        resBundlePanel.addTreeSelectionListener(resTabPanel.getTreeSelectionListener());
        
        // save pending changes and load the newly selected resource bundle file
        resBundlePanel.addTreeSelectionListener(new TreeSelectionListener() {
            // The previous node is saved only when it is a leaf different from the new selection
            // and the table reports changes. Its resources and file are captured here, on the
            // event thread, before the writer thread starts, so a later selection cannot change
            // what gets written.
            public void valueChanged(TreeSelectionEvent e) {
                final FileNode node = resBundlePanel.getSelectedNode();
                // save unsaved changes of the previously selected file
                if (node != null && previousSelectedFileNode != null
                        && node != previousSelectedFileNode
                        && previousSelectedFileNode.isLeaf()
                        && resTabPanel.resourcesChanged()) {
                    final ManagedResource[] res = resTabPanel.getResources();
                    final File f = previousSelectedFileNode.getFile();
                    new Thread() {
                        public void run() {
                            writeResources(res, f);
                        }
                    }.start();
                }
                // Recorded before either thread runs, so the next selection event compares against
                // this node even if loading has not finished.
                previousSelectedFileNode = node;
                // load from disk any new resources
                if (node != null) {
                    // Loading starts for every non-null selection, directories included;
                    // showResources skips the file read for non-leaf nodes.
                    new Thread() {
                        public void run() {
                            showResources(node);
                        }
                    }.start();
                }
            }
        });
        
        // Constructed only for its effect on the table panel; the reference is not kept.
        new GlobalDropTarget(resTabPanel);
    }
    
    public static ResourcesTablePanel getResourcesTablePanel() {
        return resTabPanel;
    }
    
    public static ResourceBundlesPanel getResourceBundlesPanel() {
        return resBundlePanel;
    }

    public static Clipboard getClipboard() {
        // Created on first request and then shared by every caller.
        if (clipboard == null) {
         clipboard = new Clipboard();
        }
        
        return clipboard;
    }
        
    public String getTabName() {
        return ToolkitResources.getString("MIA.NAME");
    }

    public String getTabIconName() {
        return "MIA.png";
    }
        
    public JPanel getPanel() {
        return this;
    }

    public boolean hasChanged() {
        return resTabPanel.resourcesChanged();
    }

    /**
     * Unlike the selection listener, this writes synchronously on the calling thread, to the file
     * of the node selected at the time of the call.
     */
    public void saveChanges() {
        if (resTabPanel.resourcesChanged()) {
            writeResources(resTabPanel.getResources(), 
                    resBundlePanel.getSelectedNode().getFile());
        }
    }

    public void validateData() throws DataNotValidException {}
    
    /**
     * The tree is pointed at a directory only when a project is loaded and has a directory. A
     * failure to create that directory is only printed, and the path is still used. The table,
     * progress bar and tree are wired to the dialog in every case.
     */
    public void initialize(Dialog dialog, Properties props){
        debug.println(3, "initialization start");
        parent = dialog;
        properties = props;
        modified = false;
        
        // get project dir
        ProjectSettings ps = ProjectSettings.getInstance();
        String projDir = ps.getProjectDir();
        if (ps.isLoaded() && projDir != null) {
            debug.println(3, "Project dir: {0}", projDir);
            if (!checkProjectGlobal(projDir)) {
                String msg = ToolkitResources.getString("MIA.ERROR_IN_PROJECT_DIR");
                System.out.println(msg + " " + projDir);
            } 
            resBundlePanel.reloadPath(pathToGlobal);
        }
        
        resTabPanel.setParent(parent);
        // Passes whatever progress bar setProgressBar stored before this call.
        resTabPanel.setProgressBar(progressBar);
        resBundlePanel.setParent(parent);
    }
    
    public void setProgressBar(JProgressBar pBar) {   
        progressBar = pBar;
    }
    
    /**
     * Clears the table before the tree reloads, so no rows from the previous directory stay shown.
     */
    public void reloadPath(String projDir) {
        if (!checkProjectGlobal(projDir)) {
            String msg = ToolkitResources.getString("MIA.ERROR_IN_PROJECT_DIR");
            System.out.println(msg + " " + projDir);
        }
        
        ((ResourcesTablePanel)resourcesTablePanel).clearall();
        resBundlePanel.reloadPath(pathToGlobal);
    }
    
    public void setStandalone(boolean isStandalone) {
        this.isStandalone = isStandalone;
    }
    
    /**
     * Sets pathToGlobal as a side effect, even when it returns false. Standalone mode uses
     * projDir/global, otherwise projDir/res/global; a settings tab for projDir /work/app gets
     * /work/app/res/global. Returns false only when the directory is missing and mkdirs cannot
     * create it.
     */
    private boolean checkProjectGlobal(String projDir) {
        if (isStandalone) {
            pathToGlobal = projDir + File.separator + DEFAULT_GLOBAL;
        } else {
            pathToGlobal = projDir + File.separator + DEFAULT_PROJECT_GLOBAL;            
        }
        File f = new File(pathToGlobal);
        if (!f.isDirectory()) {
            return f.mkdirs();
        }
        return true;
    }  
    
    /**
     * Holds the monitor for the whole write and, while another operation has ioInProgress set,
     * waits in one-second slices; wait releases the monitor so the other thread can finish. An
     * IOException is logged and printed rather than rethrown, after which the flag is cleared and
     * waiters are woken.
     */
    private void writeResources(ManagedResource[] resources, File file) {
        debug.println(3, "writing resources into {0}", file.getName());
        synchronized(this) {
            // new io will wait until older io to complete
            while (ioInProgress) {
                try {
                    this.wait(1000);
                } catch (InterruptedException ex) {}
            }
            
            // proceed, block other future io requests
            ioInProgress = true;
            ResourceFile xmlF = new ResourceFile(file);    
            xmlF.setResources(resources);

            try {
                xmlF.write(progressBar);
            } catch (IOException ioe) {
                debug.exception(2, ioe);
                System.out.println(file.getPath() + ": " + ioe.getMessage());
            }

            // unblock other io requests
            ioInProgress = false;
            // wake up stalled io threads
            this.notifyAll();
        }
    }
    
    /**
     * Reads the node's file only when it is a leaf; for a directory the ResourceFile is left
     * unread, yet the table is still cleared and refilled from it. After a read error, the message
     * is printed and the table is refilled from whatever the ResourceFile holds.
     */
    private void showResources(FileNode node) {
        debug.println(3, "showing resources of {0}", node.getFile().getName());
        synchronized(this) {
            final ResourceFile xmlF = new ResourceFile(node.getFile());
            // other io operation in progress, must wait
            while (ioInProgress) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {}
            }

            if (node.isLeaf()) {
                ioInProgress = true;
                try {
                    xmlF.read(progressBar);
                } catch (IOException ioe) {
                    debug.exception(2, ioe);
                    System.out.println(ToolkitResources.getString("MIA.ERROR_READING_RESOURCE"));
                } catch (ResourceException re) {
                    debug.exception(2, re);
                    System.out.println(ToolkitResources.getString("MIA.INVALID_RESOURCE_FILE"));
                }

                ioInProgress = false;
            }
            
            // load the resources here, must be in on the runnable thread
            final ResourcesTablePanel rtp = resTabPanel;
            // Swing components must be changed on the event thread, so the clear and refill are
            // queued there instead of running on this I/O thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    rtp.clearall();
                    rtp.populateResources(xmlF.getResources());
                }
            });
            
            // let other file io proceed
            this.notifyAll();
        }
    }
        
    /**
     * Holds rows copied or cut from the resource table and whether the last operation was a copy
     * or a cut. It also keeps a list of actions that are enabled when data is copied or cut and
     * disabled when it is emptied.
     */
    public static class Clipboard {
        public final static int COPY = 1;
        public final static int CUT  = 2;
        /**
         * Stays COPY until the first copy or cut.
         */
        int cpAction = COPY;
        Vector actions = new Vector(10);
        /**
         * Set only through setCutObject; copy and cut leave it unchanged.
         */
        Object cutobject;
        // the type of the data model row
        Vector data = new Vector(10);

        public Clipboard() {
        }
        
        public Object getCutObject() {
            return cutobject;
        }
        
        public int getCPAction() {
            return cpAction;
        }
        
        public void setCutObject(Object o) {
            cutobject = o;
        }

        public Vector getPasteData() {
            return data;
        }
        
        public void copyData(Vector v) {
            copy(v, COPY);
        }
        
        public void cutData(Vector v) {
            copy(v, CUT);
        }
        
        /**
         * Replaces the previous contents with the elements of v in iteration order, so data never
         * mixes two operations, and v itself is not kept. An empty v still enables the actions.
         */
        private void copy(Vector v, int op) {
            data.removeAllElements();
            Iterator iter = v.iterator();
            while(iter.hasNext()) {
                Object obj = iter.next();
                data.addElement(obj);
                debug.println(3, "copy {0}", obj.toString());
            }

            cpAction = op;
            enableActions();
        }
                
        /**
         * Clears the data but leaves cpAction and the cut object as they were.
         */
        public void empty() {
            data.removeAllElements();
            disableActions();
        }
        
        public boolean isEmpty() {
            return data.isEmpty();
        }
        
        public void addAction(Action a) {
            actions.addElement(a);
        }
        
        public boolean removeAction(Action a) {
            return actions.remove(a);
        }
        
        private void enableActions() {
            setEnabledActions(true);
        }
        
        private void disableActions() {
            setEnabledActions(false);
        }
        
        /**
         * Applies the same state to every registered action, in registration order.
         */
        private void setEnabledActions(boolean en) {    
            Iterator iter = actions.iterator();
            while(iter.hasNext()) {
                Action a = (Action)iter.next();
                a.setEnabled(en);
            }
        }
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        splitPanel = new JSplitPane();
        resourceBundlesPanel = new ResourceBundlesPanel();
        resBundlePanel = (ResourceBundlesPanel) resourceBundlesPanel;
        resourcesTablePanel = new ResourcesTablePanel();
        resTabPanel = (ResourcesTablePanel) resourcesTablePanel;

        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

        splitPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // The tree gets the top 150 pixels and the table fills the rest.
        splitPanel.setDividerLocation(150);
        splitPanel.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        splitPanel.setAlignmentX(0.5F);
        splitPanel.setAlignmentY(0.5F);
        resourceBundlesPanel.setToolTipText(ToolkitResources.getString("MIA.RESOURCES_TREE_TOOLTIP"));
        splitPanel.setTopComponent(resourceBundlesPanel);
        splitPanel.setBottomComponent(resourcesTablePanel);
        add(splitPanel);
    }//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel resourcesTablePanel;
    private javax.swing.JPanel resourceBundlesPanel;
    private javax.swing.JSplitPane splitPanel;
    // End of variables declaration//GEN-END:variables

}
