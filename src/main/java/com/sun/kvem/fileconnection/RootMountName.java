/*
 * Shows a document-modal dialog that asks for a new file-system root name and enables OK only
 * while the typed name passes isValidRoot against two base directories and the manager's list of
 * unmounted roots. The constructor builds the form and attaches a StateController to the text
 * field's document, so validity is rechecked from the current text as it is edited. The buttons
 * and the text field carry the action commands "ok" and "cancel", matching this class's public
 * ok() and cancel(), and are handed to an ActionReflector built on this object. getNewRootName
 * shows the dialog, blocks until it is hidden, then returns the name ok() stored, or null.
 */
package com.sun.kvem.fileconnection;

import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.StateCondition;
import com.sun.kvem.util.StateController;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class RootMountName {
    private final JDialog dialog;
    private final JTextField fileSystemInput = new JTextField();

    /**
     * Holds the accepted name between ok() and the return from getNewRootName; it is null after
     * cancel().
     */
    private String newRootName;

    private FileConnectionManager fileConnManager;

    private JButton ok;
    /**
     * The pattern also matches an empty string, so emptiness is rejected separately in isValidRoot
     * before this is used; "my_root1" matches, "my-root" does not.
     */
    private Pattern fsmountPattern = Pattern.compile("[a-zA-Z0-9_]*");

    public RootMountName(Window parent, FileConnectionManager fileConnManager,
            final File fsBase, final File unmountedFsBase) {
    
        dialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        
        this.fileConnManager = fileConnManager;

        JPanel contentPane = new JPanel(new BorderLayout(0, 0));
        contentPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        contentPane.setPreferredSize(new Dimension(250, 80));


        String strRequestDlgTitle = ToolkitResources.getString(
                "FILE_CONN.REQUEST_DLG_TITLE");
        String strRequestDlgMsg = ToolkitResources.getString(
                "FILE_CONN.REQUEST_DLG_MSG");
        dialog.setTitle(strRequestDlgTitle);

        JLabel jLabel = new JLabel(strRequestDlgMsg);
        jLabel.setLabelFor(fileSystemInput);

        JPanel jPanelInput = new JPanel(new GridBagLayout());
        jPanelInput.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jPanelInput.add(jLabel, new GridBagConstraints());
        jPanelInput.add(Box.createHorizontalStrut(5),
                new GridBagConstraints());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelInput.add(fileSystemInput, gridBagConstraints);
        contentPane.add(jPanelInput, BorderLayout.CENTER);


        String okString = ToolkitResources.getString("OK");
        String cancelString = ToolkitResources.getString("CANCEL");


        ok = new JButton();
        ToolkitResources.setLocalizedText(ok, okString);
        ok.setToolTipText(ToolkitResources.getString("OK_HELP"));
        JButton cancel = new JButton();
        ToolkitResources.setLocalizedText(cancel, cancelString);
        cancel.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));

        ok.setActionCommand("ok");
        cancel.setActionCommand("cancel");

        // OK stays disabled until a document change runs the validity check.
        ok.setEnabled(false);


        StateCondition form = new StateCondition() {
            @Override
            public boolean enable(Component component, DocumentEvent e) {
                return isValidRoot(fsBase, unmountedFsBase,
                        fileSystemInput.getText());
            }
        };

        fileSystemInput.getDocument().addDocumentListener(
                new StateController(ok, form));

        JPanel buttonRow = new JPanel();

        buttonRow.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttonRow.add(ok);
        buttonRow.add(Box.createHorizontalStrut(4));
        buttonRow.add(cancel);

        contentPane.add(buttonRow, BorderLayout.SOUTH);

        ActionReflector reflector = new ActionReflector(this);

        ok.addActionListener(reflector);
        cancel.addActionListener(reflector);
        // Pressing Enter in the field sends "ok", which reaches ok() directly even while the
        // button is disabled, so ok() must check the button state itself.
        fileSystemInput.setActionCommand("ok");
        fileSystemInput.addActionListener(reflector);

        Container container = dialog.getContentPane();
        container.add(contentPane);

        dialog.pack();
        dialog.setResizable(true);

        // Centres the dialog on the parent; a parent at x=100 with width 800 has centre x=500, so
        // a 250-wide dialog is placed at x=375.
        Rectangle r = parent.getBounds();
        Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
        Dimension d = dialog.getSize();
        dialog.setLocation(p.x - d.width / 2, p.y - d.height / 2);
    }

    public void ok() {
        // Guards the Enter path so an invalid name is never accepted.
        if (ok.isEnabled()) {
            newRootName = fileSystemInput.getText();
            dialog.setVisible(false);
        }
    }

    public void cancel() {
        newRootName = null;
        dialog.setVisible(false);
    }


    public String getNewRootName() {
        // Cleared before showing so that closing the window without a button returns null rather
        // than a stale name.
        newRootName = null;
        // On a modal dialog this call blocks until ok() or cancel() hides it.
        dialog.setVisible(true);
        return newRootName;
    }
    
    public String getNewRootName(String name) {
        // Setting the text fires document events, so OK is enabled or disabled for the pre-filled
        // name before the dialog appears.
        fileSystemInput.setText(name);
        dialog.setVisible(true);
        return newRootName;
    }

    /**
     * Checks run cheapest and most specific first: null, existing entries under either base, names
     * the manager already knows as unmounted, empty, nested, bad characters, then canonical
     * containment.
     */
    private boolean isValidRoot(File fsBase, File unmountedfsBase, String root) {
        if (root == null) {
            return false;
        }

        /* if these's already a file or directory mounted at this point */
        if ((new File(fsBase, root)).exists()) {
            return false;
        }

        /* if these's an unmounted file or directory at this point */
        if ((new File(unmountedfsBase, root)).exists()) {
            return false;
        }

        // see if this name is already known as an unmounted root
        if(fileConnManager.isUnmountedRoot(root)){
            return false;
        }

        
        /* strip a trailing separator; an empty name is invalid */
        int len = root.length();
        // A trailing separator is dropped before the length test: "data/" becomes "data" with
        // length 4, while "/" alone becomes empty and is rejected.
        if (root.endsWith("/") || root.endsWith(File.separator)) {
            len--;
            root = root.substring(0, len);
        }
        if (len == 0) {
            return false;
        }

        /* if the name is something like root_1/root_2, return false */
        if ((root.indexOf(File.separatorChar) != -1) ||
                (root.indexOf("/") != -1)) {
            return false;
        }

        File mountedFile;
        File unmountedFile;

        try {
            /* if the mount point name contains unsupported 
             * character(s), return false; only letters,
             * digits and '_' are supported.
             */
            if (!fsmountPattern.matcher(root).matches()) {
            return false;
        }

            mountedFile = new File(fsBase, root);
            // An existing entry at the mount point is acceptable only when it is a directory.
            if (mountedFile.exists() && (!mountedFile.isDirectory())) {
                return false;
            }

            /* if these's an unmounted file, it has to be a
             * directory
             */
            unmountedFile = new File(unmountedfsBase, root);
            if (unmountedFile.exists() && (!unmountedFile.isDirectory())) {
                return false;
            }


            // Both bases are made canonical so they compare equal to the canonical parent of the
            // candidate even when they contain "..", relative parts or symbolic links.
            fsBase = fsBase.getCanonicalFile();
            unmountedfsBase = unmountedfsBase.getCanonicalFile();

            try {
                // Accepts the name only when it resolves to a direct child of either base; with
                // fsBase "/a/../b" and root "x", both sides canonicalise to "/b", so the result is
                // true.
                return mountedFile.getCanonicalFile().getParentFile().equals(
                        fsBase) ||
                    unmountedFile.getCanonicalFile().getParentFile().equals(
                        unmountedfsBase);
            } catch (IOException e) {
                return false;
            }
            
        } catch (IOException e) {
            // Any I/O failure while resolving paths makes the name invalid rather than
            // propagating.
            return false;
                }
    }
}
