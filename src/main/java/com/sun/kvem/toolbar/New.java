/*
 * Shows a modal dialog that asks for a new project name and a main class name, and reports the
 * result to the caller. The constructor builds the form and wires the buttons, whose action
 * commands "ok" and "cancel" match the methods ok() and cancel(). While the user types, a key
 * listener checks the project name against the directory names under ToolkitDirs.APPS and enables
 * Create only for a non-empty name not in that list. getName() blocks while the dialog is shown,
 * then returns the name or throws CancelException; call getClassName() only after getName() has
 * returned.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FilenameFilter;

import javax.accessibility.AccessibleContext;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to create a new Project.
 * It works in a "modal" fashion like a static method.
 *
 */
public class New  {

    /**
     * Keeps only entries that are directories, so plain files under the apps folder never count as
     * taken project names.
     */
    private static FilenameFilter directoryFilter = new FilenameFilter() {
        public boolean accept(File file, String s) {
            return new File(file, s).isDirectory();
        }
    };


    private final JDialog dialog;           //The dialog that does the work
    private String className;               //Main class of the project
    private String projectName;             //Name of the project
    private ProjApiPanel projApiPanel;


    private JTextField txtProject = new JTextField();

    private JTextField txtClass = new JTextField();


    /**
     * Filled lazily on the first keystroke with a non-empty project name, then reused for the
     * dialog's lifetime, so directories created later are not seen here.
     */
    private String[] restrictedNames;

    /**
     * Creates the dialog, centered over the owner frame
     */
    public New(JFrame owner) {


        ///////////////////////////////////////
        // GUI initialization
        ///////////////////////////////////////

        JPanel pnlContent = new JPanel();
        JPanel pnlConfirmation = new JPanel();
        JPanel pnlButtons = new JPanel();
        JPanel pnlFields = new JPanel();
        JSeparator separator = new JSeparator();
        JLabel lblMessage = new JLabel();
        JLabel lblProject = new JLabel();
        JLabel lblClass = new JLabel();
        JButton btnCreate = new JButton();
        JButton btnCancel = new JButton();

        //Setup dialog
        dialog = new JDialog(owner, true);
        // The accessible name and description are fixed English text, while the title and labels
        // come from ToolkitResources.
        AccessibleContext ac = dialog.getAccessibleContext();
        ac.setAccessibleName("New Project dialog");
        ac.setAccessibleDescription("A dialog for creating new projects");
        dialog.setTitle(ToolkitResources.getString("NEW_PROJECT_TITLE"));
        dialog.getContentPane().setLayout
            (new BoxLayout(dialog.getContentPane(), BoxLayout.X_AXIS));

        //Build main panel
        pnlContent.setPreferredSize(new Dimension(330, 130));
        pnlContent.setLayout(new BorderLayout(0, 12));
        pnlContent.setBorder(new EmptyBorder(12, 12, 12, 12));

        //Bottom panel
        pnlConfirmation.setLayout(new BorderLayout(0, 6));
        pnlConfirmation.add(lblMessage, BorderLayout.NORTH);
        pnlConfirmation.add(separator, BorderLayout.CENTER);

        //Message line
        lblMessage.setForeground(Color.red);
        lblMessage.setHorizontalAlignment(SwingConstants.LEFT);
        lblMessage.setText("");             //NO18N
        lblMessage.setVerticalAlignment(SwingConstants.BOTTOM);

        //Button panel
        pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        //Create button
        btnCreate.setText(ToolkitResources.getString("CREATE_PROJECT"));
        btnCreate.setActionCommand("ok");                       //NO18N
        btnCreate.setToolTipText(
            ToolkitResources.getString("CREATE_PROJECT_HELP"));
        btnCreate.setMnemonic(ToolkitResources.getString("CREATE_PROJECT_SHORTCUT").charAt(0));
        // Starts disabled because the project field starts empty; the key listener is the only
        // code here that enables it.
        btnCreate.setEnabled(false);
        pnlButtons.add(btnCreate);
        pnlButtons.add(Box.createHorizontalStrut(6));

        //Cancel button
        btnCancel.setText(ToolkitResources.getString("CANCEL"));
        btnCancel.setActionCommand("cancel");                   //NO18N
        btnCancel.setToolTipText(
            ToolkitResources.getString("CANCEL_HELP"));
        btnCancel.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));
        pnlButtons.add(btnCancel);
        pnlConfirmation.add(pnlButtons, BorderLayout.SOUTH);

        pnlContent.add(pnlConfirmation, BorderLayout.SOUTH);

        //Top panel
        pnlFields.setLayout(new GridBagLayout());

        //Project name field label
        lblProject.setText(ToolkitResources.getString("ENTER_PROJECT_NAME") + ":");      //NO18N
        lblProject.setVerticalAlignment(SwingConstants.BOTTOM);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 0, 0, 6);
        lblProject.setLabelFor(txtProject);
        pnlFields.add(lblProject, constraints);

        //Class name field label
        lblClass.setText(ToolkitResources.getString("CLASSNAME") + ":");
        lblClass.setVerticalAlignment(SwingConstants.BOTTOM);
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 0, 0, 6);
        lblClass.setLabelFor(txtClass);
        pnlFields.add(lblClass, constraints);

        //Key listener for field validation
        KeyAdapter listener = new KeyAdapter() {
            // The same listener is attached to both fields, so a keystroke in the class field also
            // re-checks the project name. The class name itself is never validated.
            public void keyReleased(KeyEvent evt) {
                //Get the project name
                String name = txtProject.getText();

                //Validate the name, enable/disable create button
                if (name.equals("")) {              //NO18N
                    lblMessage.setText(
                        ToolkitResources.format("PROJECT_NAME_EMPTY", name));
                    btnCreate.setEnabled(false);
                    return;
                }

                // ToolkitDirs.APPS is read once. If File.list returns null because the path cannot
                // be listed, contains() returns false and every non-empty name is accepted.
                if (restrictedNames == null) {
                    restrictedNames = getRestrictedNames();
                }

                // The match is exact and case-sensitive, so with an existing directory "Demo",
                // typing "demo" is accepted.
                boolean exists = contains(restrictedNames, name);

                //Show message in red
                if (exists) {
                    lblMessage.setText(ToolkitResources.format("PROJECT_NAME_EXISTS_TITLE", name));
                } else    {
                    lblMessage.setText("");         //NO18N
                }

                //Enable/disable create button if exists or not
                btnCreate.setEnabled(!exists);
            }
        };
        // keyReleased runs after the field's text has changed, so getText() already includes the
        // typed key.
        txtProject.addKeyListener(listener);
        txtClass.addKeyListener(listener);

        //Text fields
        txtProject.setText("");                             //NO18N
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.weightx = 3.0;
        pnlFields.add(txtProject, constraints);
        txtClass.setText("");                               //NO18N
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 3.0;
        pnlFields.add(txtClass, constraints);
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 1;
        pnlFields.add(Box.createVerticalStrut(6), constraints);

        //Adding and packing
        pnlContent.add(pnlFields, BorderLayout.NORTH);
        dialog.getContentPane().add(pnlContent);
        dialog.setResizable(false);
        // Packing must come before the location code below, which needs the final dialog size.
        dialog.pack();

        //The listener
        ActionReflector listener1 = new ActionReflector(this);
        btnCreate.addActionListener(listener1);
        btnCancel.addActionListener(listener1);

        //Finally set location:
        Rectangle parent = owner.getBounds();
        Point center = new Point(parent.x + parent.width / 2,
                                 parent.y + parent.height / 2);
        Dimension size = dialog.getSize();
        Dimension max = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog on the owner, then clamps it to the screen. Example: owner at x=1500
        // with width 800 gives centre 1900; with dialog width 350 and screen width 1920, x =
        // min(1725, 1570) = 1570, so the right edge stays on screen. Math.max then keeps the left
        // and top edges at 0 or more.
        int x = Math.min(center.x - size.width / 2, max.width - size.width);
        int y = Math.min(center.y - size.height / 2, max.height - size.height);
        x = Math.max(0, x);
        y = Math.max(0, y);
        dialog.setLocation(x, y);
    }

    /**
     * Action of the create button. Called from the ActionReflector
     */
    public void ok() {
        // ask for confirmation if the project directory already exists
        projectName = txtProject.getText();
        // The key listener only blocks names of directories listed earlier. This check covers any
        // existing entry with this name, file or directory, and asks the user before going on.
        File file = new File(ToolkitDirs.APPS,
            projectName);

        int result = JOptionPane.YES_OPTION;

        if (file.exists()) {
            result = JOptionPane.showConfirmDialog(
                null,
                ToolkitResources.getString("PROJECT_NAME_EXISTS_MASSAGE"),
                ToolkitResources.format("PROJECT_NAME_EXISTS_TITLE", projectName),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        }

        // If the user answers Yes, the name is kept and the dialog is hidden, which lets getName()
        // return. If the user answers No, the name is cleared and the dialog stays open, so the
        // user can edit the name or cancel.
        if (result == JOptionPane.YES_OPTION) {
            // ProjectSettings is re-initialised before the dialog closes, so the caller sees fresh
            // settings when getName() returns.
            ProjectSettings.getInstance().init();
            if (projApiPanel != null) {
                projApiPanel.updateModel();
            }
            // className is set only on this confirmed path. After a cancel it keeps its earlier
            // value, which is null if nothing was ever confirmed.
            className = txtClass.getText();
            dialog.setVisible(false);
        } else {
            projectName = null;
        }
    }

    /**
     * Action of the cancel button. Called from the ActionReflector
     */
    public void cancel() {
        // The null name is the cancel signal that getName() turns into CancelException.
        projectName = null;
        dialog.setVisible(false);
    }



    /**
     * Because the dialog is modal, setVisible(true) does not return until ok() or cancel() hides
     * it. Closing the window any other way leaves projectName null, which also counts as a cancel.
     */
    public String getName() throws CancelException {
        //Set default values (in case of cancel)
        projectName = null;

        //Show the dialog
        dialog.setVisible(true);

        //Return the data:
        if (projectName == null) {
            throw new CancelException();
        }
        return projectName;
    }



    /**
     * Gets the name of the editing MIDlet class
     *
     * @return The name of the editing MIDlet class
     */
    public String getClassName() {
        // Returns whatever was in the class field when the user confirmed, which may be the empty
        // string.
        return className;
    }

    private String[] getRestrictedNames() {
        // Lists only the entries that pass directoryFilter, or returns null if the folder cannot
        // be listed.
        return
            new File(ToolkitDirs.APPS).list(directoryFilter);
    }

    /**
     * Returns false for a null or empty list before looking at the name. A null name counts as
     * taken, and otherwise the method does a linear equals() scan.
     */
    private synchronized boolean contains(String[] restrictedNames, String name) {
        if ((restrictedNames == null) || (restrictedNames.length == 0)) {
            return false;
        }

        if (name == null) {
            return true;
        }

        for (int i = 0; i < restrictedNames.length; i++) {
            if (restrictedNames[i].equals(name)) {
                return true;
            }
        }

        return false;
    }



}
