package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;

/**
 * Base for one kind of keystore. Subclasses do the type-specific loading, saving and entry
 * handling, and listeners learn of changes through the property events below.
 */
public abstract class KeystoreView {

    // Protected static fields
    protected static final String VIEW_CHANGED = "view-changed";
    protected static final String VIEW_FAILED  = "view-failed";
    protected static final String SELECTION_CHANGED = "selection-changed";

    // Supports listeners on this object
    protected PropertyChangeSupport changeSupport;

    protected SecurityUI ui; // SecurityUI, the parent frame

    private static Debug debug = Debug.create(KeystoreView.class);
    protected static final String ALIAS = "alias";
    protected static final String CERTIFICATE_FILE_EXT = "cer";

    // The keystore file for this keystore
    protected File keystoreFile;

    // Indicates whether the keystore file has been changed by a new import
    protected boolean ksFileChanged = false;

    protected String openFileTitle;
    protected String saveFileTitle;

    //UI elements
    protected JList keyList;
    protected DefaultListModel listModel;
    protected JTextArea keyDetailArea;
    protected final String defaultOpenDir = ToolkitDirs.APPDB;
    protected String openDir = defaultOpenDir;
    protected JComponent keyListPanel = null;
    protected JComponent keyDetailPanel = null;

    KeyStore keyStore = null;
    char[] charPswdSE = null;

    protected KeyListSelectionHandler listSelectionHandler;

    protected KeystoreView(SecurityUI parent) {
        ui = parent;

        changeSupport = new PropertyChangeSupport(this);

        if (keyList == null) {
            debug.println(3, "Create new list of aliases");
            this.keyList = new JList(new DefaultListModel());
            // listModel is the model the JList itself shows, so adding to or clearing listModel
            // updates the list directly.
            listModel = (DefaultListModel) keyList.getModel();
        }

        if (keyDetailArea == null) {
            debug.println(3, "Create new alias details area");
            keyDetailArea = new JTextArea();
        }
    }

    protected KeystoreView() {
        // Leaves ui null. Dialogs shown with it then have no owner, and calls through ui such as
        // setActionAfterOpen cannot be used.
        this(null);
    }

    /**
     * Returns the file extension of the keystore.
     * @return the file extension of the keystore.
     */
    public static String getKSFileExt() {
        return null;
    }

    /**
     * Returns the description of the keystore file type.
     * @return the description of the keystore file type.
     */
    public static String getKSFilterDes() {
        return null;
    }

    /**
     * Check if there is alias selected from the list.
     * @return false if no alias is selected; return true, otherwise
     */
    protected abstract boolean checkSelectedAlias();

    /**
     * Checks whether this view is valid.
     * @return true if valid; return false otherwise.
     */
    public abstract boolean isValid();

    /**
    * Return the keystore associated with this view.
    *
    * @return the loaded keystore associated with this view.
    */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
    * return the password required to access this keystore.
    *
    * @return the password required to access this keystore.
    */
    public char[] getCharPswdSE () {
        return charPswdSE;
    }

    protected ListSelectionListener getListSelectionHandler() {
        return listSelectionHandler;
    }

    /**
     * Lets the user choose a keystore file, checks it with
     * <code>checkKeystore</code> and, if it is valid, makes it the current
     * keystore file.
     */
    protected void openKeystoreFile() {
        // Popup a file chooser dialog to select keystore file
        SmartFileChooser fc = new SmartFileChooser(openDir);

        fc.addExtFilter(isSEKeyStore() ? SEKeystoreView.getKSFileExt() : MEKeystoreView.getKSFileExt(),
                isSEKeyStore() ? SEKeystoreView.getKSFilterDes() : MEKeystoreView.getKSFilterDes());
        fc.setDialogTitle(openFileTitle);
        fc.setApproveButtonMnemonic(ToolkitResources.getString(
                "OPEN_SHORTCUT").charAt(0));

        int returnVal = fc.showOpenDialog(null);

        // checkKeystore runs only once the user approves. keystoreFile changes only when the file
        // passes that check, so cancelling or picking an invalid file keeps the current one.
        if (returnVal == JFileChooser.APPROVE_OPTION &&
                checkKeystore(fc.getSelectedFile())) {

            keystoreFile = fc.getSelectedFile();
            ui.setActionAfterOpen();
        }
    }

    protected JComponent getKeyListPanel() {
        // Built once. Later calls return the same scroll pane, so the header label is read only on
        // the first call.
        if (keyListPanel == null) {
            JScrollPane l_view = new JScrollPane (keyList);

            // Use a plain viewport for the column header
            JViewport Viewport = new JViewport ();
            // Simple scroll mode repaints the whole header viewport on every scroll.
            Viewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
            l_view.setColumnHeader(Viewport);

            l_view.setColumnHeaderView(new JListHeader(getKeyListLabel()));
            l_view.setPreferredSize(new Dimension(100, 200));

            // Set as the Key List Panel
            keyListPanel = l_view;
        }
        return keyListPanel;
    }

    protected JComponent getKeyDetailPanel() {
        if (keyDetailPanel == null) {
            keyDetailArea.setEditable(false);
            JScrollPane l_view = new JScrollPane(keyDetailArea);

            // Use a plain viewport for the column header
            JViewport Viewport = new JViewport ();
            Viewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
            l_view.setColumnHeader(Viewport);

            l_view.setColumnHeaderView(new JListHeader(getKeyDetailsLabel()));
            l_view.setPreferredSize(new Dimension(400, 200));

            // Set as key Detail Panel
            keyDetailPanel = l_view;
        }
        return keyDetailPanel;
    }

    /**
     * Adds a certificate or a chain of certificates to the keystore.
     * The certificate is read from a file chosen by the user.
     */
    protected void importCertificate() {
        SmartFileChooser fc = new SmartFileChooser(ToolkitDirs.APPDB);
        fc.setDialogTitle(ToolkitResources.getString("SECTOOL.SELECT_CERT"));
        fc.addExtFilter(CERTIFICATE_FILE_EXT, ToolkitResources.getString(
                "CERTIFICATE_FILE_FILTER_DESC"));
        fc.setApproveButtonText(ToolkitResources.getString("SECTOOL.IMPORT"));
        fc.setApproveButtonMnemonic(ToolkitResources.getString(
                "SECTOOL.IMPORT_SHORTCUT").charAt(0));

        int returnVal = fc.showOpenDialog(ui);

        if (returnVal == JFileChooser.APPROVE_OPTION) {

            File file = fc.getSelectedFile();

            try {
                FileInputStream fis = new FileInputStream(file);

                addCertIntoKeystore(new BufferedInputStream(fis));
                ksFileChanged = true;
                // Selects the last entry, on the assumption that the import appended it. The
                // selection listener then shows its details.
                keyList.setSelectedIndex(listModel.getSize() - 1);
                fis.close();

                fireViewChanged();
            } catch (Exception e) {
                debug.exception(1, e);
                Debug.warning(e.toString());
                fireViewFailed();
            }
        }
    }

    /**
     * update detail view based on the selected alias.
     */
    protected void updateDetailView() {
        try {
            // getSelectedValue() returns null when nothing is selected, and formatAliasData then
            // receives a null alias.
            keyDetailArea.setText(formatAliasData(keyStore,
                    (String)keyList.getSelectedValue()));
        } catch (KeyStoreException kse) {
            debug.exception(1, kse);
            Debug.warning(kse.toString());
        }
    }

    /**
     * Adds a certificate or a chain of certificates to the keystore.
     * The parameter <code>cert</code> specifies the stream from which the
     * certificate or certificate chain is read.
     */
    protected abstract void addCertIntoKeystore(BufferedInputStream cert);

    /**
     * Checks whether the given keystore file is valid.
     *
     * @param ksFile keystore file to be checked.
     * @return true if the keystore file is valid. False, otherwise.
     */
    protected abstract boolean checkKeystore(File ksFile);

    /**
     * Removes the selected entry from the keystore.
     */
    protected abstract void deleteKey();

    /**
     * Save the keystore to the associate file.
     */
    protected abstract void saveKeystore();

    protected abstract void createKeystore();

    /**
     * confirm to delete the selected key entry.
     * @return false if this action is cancelled. return true otherwise.
     */
    protected boolean ConfirmAndDeleteKey() {
        try {
            int confirm = JOptionPane.showConfirmDialog(ui,
                    ToolkitResources.getString("SECTOOL.CONFIRM_DELETE"),
                    ToolkitResources.getString("SECTOOL.CONFIRM_DELETE_TITLE"),
                    JOptionPane.YES_NO_OPTION);
            // Anything other than Yes, including closing the dialog, deletes nothing and returns
            // false.
            if (confirm != JOptionPane.YES_OPTION) {
                return false;
            } else {
                deleteKey();
                return true;
            }
        } catch (HeadlessException e) {
            debug.exception(1, e);
            Debug.warning(e.toString());
        }
        return false;
    }


    /**
     * Saves the keystore with a differet file passed in by user the file chooser.
     */
    protected void saveAsKeystore() {
        SmartFileChooser fc = new SmartFileChooser(openDir);
        fc.setDialogTitle(saveFileTitle);
        fc.setApproveButtonMnemonic(ToolkitResources.getString(
                "SECTOOL.SAVE_SHORTCUT").charAt(0));

        int returnVal = fc.showSaveDialog(ui);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The file is replaced before saving, so saveKeystore writes to the new file and later
            // saves go there too.
            keystoreFile = fc.getSelectedFile();
            saveKeystore();
        }
    }

    /**
     * Checks whether the keystore is an SE keystore.
     * @return true if it is a JCE compatible keystore.
     */
    public boolean isSEKeyStore() {
        return false;
    }

    public File getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(File keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public JList getKeyList() {
        return keyList;
    }

    public DefaultListModel getListModel() {
        return listModel;
    }

    /**
     * Clears the KeystoreView. This method clears the key list and key detail panel.
     */
    public void clear() {
        // Both events are fired so listeners update their selection-dependent actions and refresh
        // the view.
        listModel.clear();
        keyDetailArea.setText("");
        fireSelectionChanged();
        fireViewChanged();
    }

    void invalidKSMessage(Exception e) {
        JOptionPane.showMessageDialog(ui, ToolkitResources.getString(
                "INVALID_ME_KS_FORMAT"), ToolkitResources.getString("ERROR"),
                JOptionPane.ERROR_MESSAGE);
        debug.exception(1, e);
        return;
    }

    void exceptionErrorMessage(Exception e) {
        JOptionPane.showMessageDialog(ui, e.toString(), ToolkitResources.getString(
                "ERROR"), JOptionPane.ERROR_MESSAGE);
        debug.exception(1, e);
    }

    //----------------------------------------------------------------
    // Abstract method started here
    //----------------------------------------------------------------

    /**
     * Return the type of keystore used by this <code>KeystoreView</code>.
     *
     * @return the type of keystore associated with this view.
     */
    public abstract String getType();

    /**
     * Return the provider of this keystore.
     * @return the provider of this keystore.
     */
    public abstract String getProviderName();

    /**
     * Add a new key pair into the keystore.
     * @param newAlias new alias for the key pair.
     * @param subjectDName subject DN needed to generate key pair.
     * @return true if the key pair is generated successfully; return false otherwise
     */
    public abstract boolean addNewKeyPair(String newAlias, String subjectDName);

    /**
     * Import a key pair from another keystore.
     * @param newKS keystore from which the key pair is imported.
     * @param aliasInNewKS <code>alias</code> in <code>newKS</code> for the key pair.
     * @param keyPassword password to protect the imported key pair.
     * @return true if import key pair successfully; return false otherwise.
     */
    public abstract boolean importKeyPair(KeyStore newKS, String aliasInNewKS,
                                          String keyPassword);

    /**
     * Format the entries in the keystore into plain text that gives details about each
     * entry, including if it a key or trusted certificate.
     * @param loadedMEKeyStore the loaded keystore picked by user
     * @param selectedAlias the alias of the selected entry
     */
    protected abstract String formatAliasData(KeyStore loadedMEKeyStore,
                                    String selectedAlias) throws KeyStoreException;

    //----------------------------------------------------------------
    // List Header for Key list and Detail view
    //----------------------------------------------------------------

    class JListHeader extends JLabel {

        public JListHeader(String title) {
            super(title);
        }

        @Override
        public void updateUI() {
            // Runs from the JLabel constructor and on every look-and-feel change, so colours and
            // border are reinstalled each time.
            super.updateUI();
            // JLabel is not opaque by default, and the header background would not paint without
            // this.
            setOpaque(true);

            LookAndFeel.installColors(this,
            "TableHeader.background", "TableHeader.foreground");
            Border b = UIManager.getBorder("TableHeader.border");

            if (b != null) {
                Border b1 = getBorder();

                // Only a missing border or one supplied by the look and feel is replaced, so a
                // border set explicitly in code is kept.
                if (b1 == null || b1 instanceof UIResource) {
                    setBorder(new BorderUIResource.CompoundBorderUIResource(b, UIManager
                            .getBorder("TableHeader.cellBorder")));
                }
            } else {
                // Fallback for look-and-feels that define no TableHeader.border.
                LookAndFeel.installBorder(this, "TableHeader.cellBorder");
            }
        }
    }

    //----------------------------------------------------------------
    // Key List Selection listener starts here
    //----------------------------------------------------------------

    /**
     * This handles selection in the key list -- display new
     * Data for the currently selected entry
     */
    class KeyListSelectionHandler implements ListSelectionListener {

        public KeyListSelectionHandler() {
        }

        /**
         * Called whenever the value of the selection changes.
         * @param e the event that characterizes the change.
         */
        public void valueChanged(ListSelectionEvent e) {
            // The source is cast to ListSelectionModel, so this handler must be registered on the
            // list's selection model and not on the JList, whose events carry the JList as source.
            ListSelectionModel listSelectionModel = (ListSelectionModel)e.getSource();

            // Ignores the intermediate events sent while a selection is still being dragged, and
            // acts once it settles.
            if (e.getValueIsAdjusting()) return;

            if (listSelectionModel.isSelectionEmpty()) {
                keyDetailArea.setText("");
            } else {
                int minIndex = listSelectionModel.getMinSelectionIndex();
                int maxIndex = listSelectionModel.getMaxSelectionIndex();

                // Details refresh only for a single selected entry. A multiple selection leaves
                // the previous text in place.
                if (minIndex == maxIndex && listSelectionModel.isSelectedIndex(minIndex)) {
                    updateDetailView();
                }
            } // else

            // Fire selection changed to allow delete methods
            // to be enabled
            fireSelectionChanged();
            ui.setActionFromListListener(listSelectionModel.isSelectionEmpty());
        }
    }

    //----------------------------------------------------------------
    // Property Change handling starts here
    //----------------------------------------------------------------

    /**
     * Fires a <code>PropertyChangeEvent</code> to notify a listener
     * that the keystore view has changed.
     */
    protected void fireViewChanged() {
        // firePropertyChange(event) does nothing when the old and new values are equal and
        // non-null. With both null, this event is always delivered.
        changeSupport.firePropertyChange(new PropertyChangeEvent(this,
                VIEW_CHANGED, null, null));
    }

    /**
     * Fires a <code>PropertyChangeEvent</code> to notify a listener
     * that the keystore view has failed.
     */
    protected void fireViewFailed() {
        changeSupport.firePropertyChange(new PropertyChangeEvent(this,
                                                                 VIEW_FAILED,
                                                                 null, null));
    }

    /**
     * Fires a <code>PropertyChangeEvent</code> to notify a listener
     * that an entry in the keystore view has been selected.
     */
    protected void fireSelectionChanged() {
        changeSupport.firePropertyChange(new PropertyChangeEvent(this,
                SELECTION_CHANGED, null, null));
    }

    protected abstract String getKeyDetailsLabel();

    protected abstract String getKeyListLabel();
}
