package com.sun.kvem.global.ui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.modules.MIATabPanel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * MIA Manager Standalone UI.
 */
public class MIAManagerDialog extends JDialog {

    /** The Debug class instance. */
    private static final Debug debug = Debug.create(MIAManagerDialog.class);
    
    /** A vertical strut that separates components in left-to-right BoxLayout. */
    private static final Component vStrut =
             Box.createRigidArea(new Dimension(6,0));
    
    /** A horizontal strut that separates components in top-to-down BoxLayout. */
    private static final Component hStrut =
             Box.createRigidArea(new Dimension(0,6));

    /** A horizontal glue that separate top components in normal mode and align 
     * buttons to the right boundary. */
    private static final Component hGlue = Box.createHorizontalGlue();
    
    private String pathToApps;
    private String []projects;
    private boolean loaded = false;
    private String project;

    /** Flag indicating if this UI is run as a standalone application. */
    private static boolean isStandalone = false;

    /** 
     * Creates MIA Manager dialog showing the toolkit projects.
     * 
     * @param parent the <code>Frame</code> from which the dialog is displayed
     * @param projectName the name of project to show on start
     */
    public MIAManagerDialog(Frame parent, String projectName) {
        this(parent,          
             ToolkitResources.getString("MIA.MANAGER_DESCRIPTION"), 
             projectName,
             true); 
    }
    
    /** Creates MIA Manager dialog showing the toolkit projects. */
    public MIAManagerDialog(Frame parent) {
        this(parent, 
        ToolkitResources.getString("MIA.MANAGER_DESCRIPTION"), 
        null,
        true); 
    }
 
    /** 
     * Creates MIA Manager dialog. 
     * 
     * @param parent  the <code>Frame</code> from which the dialog is displayed  
     * @param path the name of project to show, or the path to load
     *             if toolkitProjects is <code>false</code>
     * @param toolkitProjects <code>true</code> to choose among the toolkit
     *                        projects, <code>false</code> to run as a
     *                        standalone application
     */
    public MIAManagerDialog(Frame parent, String path, boolean toolkitProjects) {
        this(parent, 
        ToolkitResources.getString("MIA.MANAGER_DESCRIPTION"), 
        path,
        toolkitProjects); 

    }    
    
    /** 
     * Creates MIA Manager dialog. 
     * 
     * @param parent  the <code>Frame</code> from which the dialog is displayed  
     * @param title the string to use for the dialog title
     * @param path the name of project to show, or the path to load
     *             if toolkitProjects is <code>false</code>
     * @param toolkitProjects <code>true</code> to choose among the toolkit
     *                        projects, <code>false</code> to run as a
     *                        standalone application
     */
    public MIAManagerDialog(Frame parent, String title, 
                            String path, boolean toolkitProjects) {
        super(parent, title, true);
        initComponents();
        
        // separate componetns in dialog panel:
        dlgPanel.add(Box.createRigidArea(new Dimension(0, 12)), 1);
        // Each insert shifts later indexes, so the order matters. The panel starts as projects,
        // main, separator, controls. After the three inserts it is projects, 12px, main, 12px,
        // separator, 8px, controls.
        dlgPanel.add(Box.createRigidArea(new Dimension(0, 12)), 3);
        dlgPanel.add(Box.createRigidArea(new Dimension(0,  8)), 5);
        
        // separate buttons in controlsPanel:
        controlsPanel.add(Box.createHorizontalGlue(), 1);
        // controlsPanel starts as progressBar, btnClose. The glue at 1 pushes the button right,
        // and the strut at 2 then sits just before the button.
        controlsPanel.add(Box.createRigidArea(new Dimension(6,0)), 2);
        // Puts a 6px gap between the label and the combo box.
        projectsPanel.add(Box.createRigidArea(new Dimension(6,0)), 1);
        
        // Must run after initComponents, because the centering uses the size that pack() computed
        // there.
        centerOnScreen();
        
        MIATabPanel mainPanel = (MIATabPanel)this.mainPanel; // shortcut
        
        if (toolkitProjects) {
            mainPanel.setStandalone(false);
            // The panel is initialized before any path is loaded, both here and in the standalone
            // branch.
            mainPanel.initialize(this, null);
            initWithWTKProject(path);
        } else {
            String projectPath = path;
            
            // In Standalone mode hide project name controls:
            cboProjects.setVisible(false);
            // In standalone mode the combo box is never filled, since initWithWTKProject is not
            // called.
            lblprojects.setVisible(false);
            
            // trick to turn on flag in static context:
            isStandalone = true;
            mainPanel.setStandalone(isStandalone);
             
            mainPanel.initialize(this, null);
            mainPanel.reloadPath(projectPath);
        }
    }

    /** Initializes the dialog with the toolkit projects, loaded afterwards on the event thread. */
    private void initWithWTKProject(String project) {
        this.project = project;
        // Projects are listed later on the event thread, which fills the combo box, so the dialog
        // can appear first. The combo box stays disabled until loading finishes.
        this.pathToApps = ToolkitDirs.APPS;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                loadProjects();
            };});
    }
    
    /** Load the project in the specified workspace path */
    private void loadProjects() {
        // The whole load runs under the dialog's monitor. notifyAll at the end wakes any thread
        // waiting on this dialog for loaded to become true.
        synchronized(this) {

            if(pathToApps != null) {
                debug.println(3, "Loading projects from {0}",
                              pathToApps);
                // File.list returns null if the folder is missing or unreadable. In that case
                // projects is null, but loaded is still set to true.
                projects = new File(pathToApps).list(new FilenameFilter() {
                    // check each project in apps folder:
                    public boolean accept(File dir, String name) {
                        File subDir = new File(dir, name);
                        // A project is a subdirectory holding a file named exactly
                        // project.properties directly inside it.
                        boolean ok = subDir.isDirectory() && 
                                     isProjectFolder(subDir);

                        if (ok) {
                            // Items are added to the combo box from inside the filter, as a side
                            // effect, in directory-listing order.
                            cboProjects.addItem(subDir.getName());
                        }
                        return ok;
                    }
                });
                loaded = true;
                debug.println(3, "Projects loaded.");
                cboProjects.setEnabled(true);
                
                if (project != null) {
                    // Selecting the item fires an action event, so cboProjectsActionPerformed
                    // loads that project. A name not in the list is ignored.
                    cboProjects.setSelectedItem(project);
                    debug.println(3, "Selected project is: {0}", project);
                }
                notifyAll();
            } else return; // no proj to load.
        }
    }

    /** Checks if the specified directory is proper folder for a KVEM project. */
    private boolean isProjectFolder(File folder) {
        if (!folder.isDirectory()) return false;
        String []files = folder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.equals("project.properties");
            }
        });
        
        return files != null && files.length > 0;
    }
    
    /** Init GUI */
    private void initComponents() {//GEN-BEGIN:initComponents
        dlgPanel = new JPanel();
        projectsPanel = new JPanel();
        lblprojects = new JLabel();
        cboProjects = new JComboBox();
        mainPanel = new MIATabPanel();
        separator = new JSeparator();
        controlsPanel = new JPanel();
        progressBar = new JProgressBar();
        // The bar starts hidden and is handed to the tab panel, which controls it from then on.
        progressBar.setVisible(false);
        ((MIATabPanel)mainPanel).setProgressBar(progressBar);
        btnClose = new JButton();

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));

        // Closing via the window frame disposes the dialog. That fires windowClosed, which saves
        // changes through close().
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(ToolkitResources.getString("MIA.MANAGER_DESCRIPTION"));
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        dlgPanel.setLayout(new BoxLayout(dlgPanel, BoxLayout.Y_AXIS));

        dlgPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        dlgPanel.setPreferredSize(new Dimension(350, 450));
        projectsPanel.setLayout(new BoxLayout(projectsPanel, BoxLayout.X_AXIS));

        projectsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        lblprojects.setText(ToolkitResources.getString("MIA.PROJECTS") + ":");
        projectsPanel.add(lblprojects);

        cboProjects.setToolTipText(ToolkitResources.getString("MIA.PROJECT_CHOOSER_TOOLTIP"));
        cboProjects.setEnabled(false);
        cboProjects.setPreferredSize(new Dimension(200, 22));
        cboProjects.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cboProjectsActionPerformed(evt);
            }
        });

        projectsPanel.add(cboProjects);

        dlgPanel.add(projectsPanel);

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        dlgPanel.add(mainPanel);

        separator.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        dlgPanel.add(separator);

        controlsPanel.setLayout(new BoxLayout(controlsPanel, BoxLayout.X_AXIS));

        controlsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        progressBar.setValue(50);
        progressBar.setBorderPainted(false);
        progressBar.setMaximumSize(new Dimension(1000, 19));
        progressBar.setStringPainted(true);
        controlsPanel.add(progressBar);

        btnClose.setText(ToolkitResources.getString("MIA.CLOSE_BUTTON"));
        btnClose.setAlignmentX(1.0F);
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        
        controlsPanel.add(btnClose);

        dlgPanel.add(controlsPanel);

        getContentPane().add(dlgPanel);

        pack();
    }//GEN-END:initComponents

    private void formWindowClosed(WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // close() calls dispose(), which fires windowClosed again. This flag keeps saveChanges and
        // System.exit from running a second time.
        if (!isClosing)
            close();
    }//GEN-LAST:event_formWindowClosed

    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        close();

    }//GEN-LAST:event_btnCloseActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private boolean isClosing = false;
    private javax.swing.JButton btnClose;
    private javax.swing.JComboBox cboProjects;
    private javax.swing.JPanel controlsPanel;
    private javax.swing.JPanel dlgPanel;
    private javax.swing.JLabel lblprojects;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JPanel projectsPanel;
    private javax.swing.JSeparator separator;
    // End of variables declaration//GEN-END:variables


    private void close() {
        // Set before dispose() so the windowClosed handler sees it and does nothing.
        isClosing = true;
        ((MIATabPanel)mainPanel).saveChanges();
        setVisible(false);
        dispose();
        
        if(isStandalone == true) { 
            System.exit(0);
        }
    }
    
    private void cboProjectsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cboProjectsActionPerformed
        String selItem = (String)cboProjects.getSelectedItem();
        debug.println(3, "Selected project is {0}", selItem);
        // Empty names are skipped, so no reload is done for them.
        if (selItem.length() > 0) {
            // No separator is inserted, so the path is only correct if APPS already ends with one.
            String projectPath = ToolkitDirs.APPS+selItem;
            ((MIATabPanel)mainPanel).reloadPath(projectPath);
        }
    }//GEN-LAST:event_cboProjectsActionPerformed
   
    private void centerOnScreen() {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Uses the packed size, e.g. a 400x500 dialog on a 1280x1024 screen lands at (440, 262).
        setBounds((dim.width - this.getWidth()) / 2,
                  (dim.height - this.getHeight()) / 2,
                   this.getWidth(), this.getHeight());
    }
    
    /** 
     * Checks if MIA Manager is started as standalone application.
     * 
     * @return <code>true</code> if MIA manager was started as standalone 
     * application, <code>false</code> otherwise.
     */    
    public static boolean isStandalone() { return isStandalone; }
    
    /**
     * Main entry point
     *
     * @param args 0 argument - Absolute or relative path to the project.
     */
    
    public static void main(String[] args) {
        // set OS look-and-feel
        try {
            // A failure to set the look-and-feel is only printed, and the default look-and-feel is
            // used.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String path = null;
        
        // If path is passed as command line parameter or in -miamanager.project
        // property, then, it is used. If not found in any of these two places
        // take the default project in ToolkitDirs.
        if (args != null && args.length > 0) {
            // Precedence is the first argument, then the miamanager.project property, then
            // ToolkitDirs.APPDB.
            path = args[0];
        } else if (System.getProperty("miamanager.project") != null) {
            path = System.getProperty("miamanager.project");
        } else {
            path = ToolkitDirs.APPDB;
        }

        // Null here only if ToolkitDirs.APPDB is null, because the first two sources are checked
        // for null before use.
        if (path != null) {
            System.out.println("Loading resources from " + path);
            MIAManagerDialog mm = new MIAManagerDialog(new JFrame(), path, false);
            mm.setVisible(true);
        } else {
            System.out.println("\nParameter not found!\n" + 
                               "Usage: miamanager.bat <path to dir>");
        }
    }
}
