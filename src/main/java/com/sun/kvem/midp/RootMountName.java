/*
 * Shows a modal dialog that asks for the name of a new file system root under fsBase and returns
 * that name. The OK button, and Enter in the text field, take effect only while isValidRoot
 * accepts the current text, and a StateController rechecks it on each document change.
 * getNewRootName blocks on the modal dialog until ok or cancel hides it, then returns the typed
 * text or null. Each call resets the result first, so one instance can be asked again.
 */
package com.sun.kvem.midp;

import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.StateCondition;
import com.sun.kvem.util.StateController;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class RootMountName {
    private final JDialog dialog;
    private final JTextField fileSystemInput = new JTextField();
    /**
     * Result of the last dialog run: the accepted text after ok, and null after cancel or when the
     * dialog is closed.
     */
    private String newRootName;

    public RootMountName (JFrame owner, final File fsBase) {
        dialog = new JDialog(owner, true);
        JPanel panel = new JPanel(new BorderLayout(0, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.setPreferredSize(new Dimension(250, 80));

        String title = ToolkitResources.getString("FILE_CONN.REQUEST_DLG_TITLE");
        String message = ToolkitResources.getString("FILE_CONN.REQUEST_DLG_MSG");

        dialog.setTitle(title);
        JLabel label = new JLabel(message);
        label.setLabelFor(fileSystemInput);
        JPanel inputPanel = new JPanel(new GridBagLayout());
        inputPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        inputPanel.add(label, new GridBagConstraints());
        inputPanel.add(Box.createHorizontalStrut(5), new GridBagConstraints());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        inputPanel.add(fileSystemInput, constraints);
        
        panel.add(inputPanel, BorderLayout.CENTER);

        // ok and cancel buttons
        String okStr = ToolkitResources.getString("OK");
        String cancelStr = ToolkitResources.getString("CANCEL");
        JButton okButton = new JButton(okStr);
        okButton.setToolTipText(ToolkitResources.getString("OK_HELP"));
        okButton.setMnemonic(ToolkitResources.
                getString("OK_SHORTCUT").charAt(0));

        JButton cancelButton = new JButton(cancelStr);
        cancelButton.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
        cancelButton.setMnemonic(ToolkitResources.
                getString("CANCEL_SHORTCUT").charAt(0));

        // set the action commands of the buttons
        okButton.setActionCommand("ok");
        cancelButton.setActionCommand("cancel");

        // Starts disabled because the field is empty, and an empty name never passes isValidRoot.
        okButton.setEnabled(false);
        
        // enable the ok button only for a valid root name
        StateCondition condition = new StateCondition() {
            public boolean enable(Component inputComponent, DocumentEvent doc) {
                return isValidRoot(fsBase, fileSystemInput.getText());
            }
        };
        StateController controller = new StateController(okButton, condition);
        fileSystemInput.getDocument().addDocumentListener(controller);
        
        // add buttons to a row with a flow layout
        JPanel buttonRow = new JPanel();
        buttonRow.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttonRow.add(okButton);
        buttonRow.add(Box.createHorizontalStrut(4));
        buttonRow.add(cancelButton);

        panel.add(buttonRow, BorderLayout.SOUTH);

        // The reflector gets this object plus both buttons' events; their action commands "ok" and
        // "cancel" match the names of this class's ok and cancel methods.
        ActionReflector buttonListener = new ActionReflector(this);
        okButton.addActionListener(buttonListener);
        cancelButton.addActionListener(buttonListener);
        // Enter in the text field runs ok, like the OK button, only while the name is a valid root.
        fileSystemInput.setActionCommand("ok");
        fileSystemInput.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Checked again here because this listener runs on Enter whatever the OK button's
                // state is.
                if (isValidRoot(fsBase, fileSystemInput.getText())) {
                    ok();
                }
            }
        });
        
        // add the panel to the content pane
        dialog.getContentPane().add(panel);

        // pack the dialog
        dialog.pack();
        dialog.setResizable(true);

        // Centers the dialog on the owner: an owner at x 100 with width 400 has center x 300, so a
        // dialog 260 wide is placed at x 170.
        Rectangle rect = owner.getBounds();
        Point center = new Point(rect.x + rect.width / 2,
                             rect.y + rect.height / 2);
        Dimension size = dialog.getSize();
        dialog.setLocation(center.x - size.width / 2, center.y - size.height / 2);
        
    }

    public void ok () {
        newRootName = fileSystemInput.getText();
        dialog.setVisible(false);
    }

    public void cancel () {
        newRootName = null;
        dialog.setVisible(false);
    }

    /**
     * Resetting first keeps an earlier answer out of this call; setVisible blocks on the modal
     * dialog, and a JDialog closed from its title bar is only hidden, which leaves null.
     */
    public String getNewRootName () {
        newRootName = null;
        dialog.setVisible(true);
        return newRootName;
    }

    /*
     * A root is valid if it is not mounted yet, is not empty, names a
     * direct subdirectory of fsBase (or nothing existing there yet).
     */
    private boolean isValidRoot (File fsBase, String root) {
        if (root == null) {
            return false;
        }
        // The mounted check looks at the text as typed, before a trailing separator is removed.
        if (FileConnEventGenPanel.isMountedRoot(root)) {
            return false;
        }
        int len = root.length();
        // One trailing slash or platform separator is dropped, so "photos/" is checked as
        // "photos", while "/" becomes empty and fails at the length test.
        if (root.endsWith("/") || root.endsWith(File.separator)) {
            root = root.substring(0, --len);
        }
        if (len == 0) {
            return false;
        }
        // Any remaining separator means a nested path such as a/b, which is not a direct child.
        if ((root.indexOf(File.separatorChar) != -1) ||
            (root.indexOf("/") != -1)) {
            return false;
        }
        File f = new File(fsBase, root);
        // The name may match an existing directory or nothing at all, but not an existing file.
        if (f.exists() && !f.isDirectory()) {
            return false;
        }
        try {
            // Canonical paths resolve names such as . and ..: fsBase/.. resolves to the parent of
            // fsBase and fsBase/. to fsBase itself, so both fail the direct-child test.
            File parent = fsBase.getCanonicalFile();
            f = f.getCanonicalFile();
            return f.getParentFile().equals(parent);
        } catch (IOException e) {
            return false;
        }
    }
}
