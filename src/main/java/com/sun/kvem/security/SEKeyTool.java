/*
 * A Swing key tool window that adds a "sign JAR" action to the user interface inherited from its
 * base class. The action first finds the JAD to sign, using the project's file or a file chooser.
 * It then makes sure the keystore view is valid and that an alias is selected. It passes the JAD,
 * keystore type and provider to a signer from JarSignerFactory, and reports the result in the
 * status bar and a dialog. The action reads and writes currentProjectJadFile and the standalone
 * flag as state it shares with the window.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ActionImpl;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * SE KeyTool GUI.
 */
public final class SEKeyTool extends AbstractSEKeyTool {

    /* Default jad file associated with the current toolkit project */
    private File currentProjectJadFile = null;

    /** Debug vars and security ui window title, shared with the base class */
    static {
        // These class-wide values are set once, when the class loads; windowTitle is later used as
        // the title of the dialog that reports a successful signing.
        debug = Debug.create(SEKeyTool.class);
        windowTitle = ToolkitResources.getString("SECTOOL.SE.TITLE");
    }

    public SEKeyTool() {
    }

    /** Public constructor with the jad file of the current project */
    public SEKeyTool(File currentProjectJadFile) {
        this();
        // A non-null jad lets the sign action use this file without showing a chooser, as long as
        // the standalone flag is not already set.
        this.currentProjectJadFile = currentProjectJadFile;
    }

    protected void createUI() {
        // The field is assigned before the base createUI runs, so it already holds this action
        // when that code runs.
        signAction = new SignJarAction();
        super.createUI();
    }

    /** Sign Jar Action */
    class SignJarAction extends ActionImpl {
        public SignJarAction() {
            // The mnemonic is the first character of the shortcut resource string, so an empty
            // string there would throw StringIndexOutOfBoundsException.
            super(ToolkitResources.getString("SECTOOL.SE.SIGN"),
                    ToolkitResources.getString("SECTOOL.SE.SIGN_SHORTCUT").charAt(0),
                    ToolkitResources.getString("SECTOOL.SE.SIGN_TOOLTIP"));
            putValue(SMALL_ICON, ToolkitResources.getIcon("sign.png"));
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
        }

        /** Invoked when user select sign jar action */
        public void actionPerformed(ActionEvent e) {

            // Get the jad file to sign
            File jad = getCurrentProjectJadFile();
            // A null result means the user closed or cancelled the file chooser, so there is
            // nothing to sign.
            if (jad == null) {
                // User cancelled active should have been grayed out
                debug.println(2, "Can't sign jad is null !");
                return;
            }

            // Get selected key in the key list
            Object selectedAlias =
                    keystoreView.getKeyList().getSelectedValue();

            // Refresh the keystore content
            if (!keystoreView.isValid()) {
                debug.println(3, "Keystore is invalid or inaccesible");
                // The refresh runs at once, with a made-up event. The alias was read before the
                // refresh so that it can be selected again if the reloaded view is valid.
                refreshAction.actionPerformed(
                        new ActionEvent(this, 1,
                                "refresh"));
                if (keystoreView.isValid()) {
                    keystoreView.getKeyList().setSelectedValue(selectedAlias, true);
                }
            }

            // Preselect the previous selected alias
            keystoreView.getKeyList().setSelectedValue(selectedAlias, true);

            // Has something to sign ?
            if (!keystoreView.checkSelectedAlias()) {
                // This covers a missing or unusable alias; the signer is never created in that
                // case.
                JOptionPane.showMessageDialog( SEKeyTool.this,
                        ToolkitResources.getString("SECTOOL.CANNOT_SIGN"),
                        ToolkitResources.getString("SECTOOL.ERROR"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            String type = SEKeyTool.this.keystoreView.getType();
            String provider = SEKeyTool.this.keystoreView.getProviderName();
            // The factory picks the signer class from the keystore type and provider; jad is known
            // to be non-null at this point.
            JarSigner js =JarSignerFactory.getInstance(SEKeyTool.this,
                    jad, type, provider);
            debug.println(3, "Starting signing with jad {0}", jad);
            boolean status= js.signJarAction();
            // The status message and the dialog both follow the boolean that the signer returns.
            if (status) {
                SEKeyTool.this.setStatusMessage(
                        ToolkitResources.getString("SECTOOL.SIGNED_SUCCESS"));
                JOptionPane.showMessageDialog( SEKeyTool.this,
                        ToolkitResources.getString("SECTOOL.SUCCESS_SIGN"),
                        windowTitle, JOptionPane.INFORMATION_MESSAGE);
            } else {
                SEKeyTool.this.setStatusMessage(
                        ToolkitResources.getString("SECTOOL.SIGNED_FAILED"));
                JOptionPane.showMessageDialog(SEKeyTool.this,
                        ToolkitResources.getString("SECTOOL.CANNOT_SIGN"),
                        ToolkitResources.getString("SECTOOL.ERROR"),
                        JOptionPane.ERROR_MESSAGE);
            }

        }
        /** Set the currentProjectJadFile */
        public void setCurrentProjectJadFile(File jad) {
            // Even after this setter runs, the chooser is still shown whenever standalone is
            // already true.
            currentProjectJadFile = jad;
        }

        /**
         * IF jad file associated to a project, return jad file
         * ELSE standalone, let user choose jad file in file chooser and return
         */
        private File getCurrentProjectJadFile() {
            // Once standalone becomes true it is never reset here, so every later sign action
            // opens the chooser again, even after a file was picked.
            if (currentProjectJadFile == null || standalone) {
                standalone = true;
                int returnVal = 1;
                SmartFileChooser projectChooser =
                        new SmartFileChooser(ToolkitDirs.APPS);
                projectChooser.setAcceptAllFileFilterUsed(false);
                projectChooser.setApproveButtonText(ToolkitResources.getString("SECTOOL.SIGN_JAR"));
                projectChooser.addExtFilter("jad", ToolkitResources.getString("SECTOOL.JAD_TAB"));
                projectChooser.setDialogTitle(ToolkitResources.getString("SECTOOL.SELECT_JADFILE"));
                projectChooser.setApproveButtonMnemonic(
                        (projectChooser.getApproveButtonText()).charAt(0));
                returnVal = projectChooser.showOpenDialog(SEKeyTool.this);
                if (returnVal != JFileChooser.APPROVE_OPTION) {
                    // On cancel, the stored jad keeps its previous value, but standalone stays
                    // true.
                    return null;
                }
                currentProjectJadFile = projectChooser.getSelectedFile();
            }
            return currentProjectJadFile;
        }
    }
}
