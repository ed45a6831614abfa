/*
 * Builds a form for adding one resource: a numeric ID, a type chosen from a fixed table, and
 * either a string value or a readable file. Two radio buttons switch which value inputs are
 * enabled and reset the type. Key, document and browse handlers keep the OK button enabled only
 * while the active value is usable. Browsing to a file whose name starts with a known prefix fills
 * in the ID and type. The caller reads the result through getResourceID, getResourceType and
 * getResourceValue.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.global.util.i18nutils;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class AddResourcePanel extends JPanel {

    /**
     * Directory of the last approved file. It stays null until the first approval, so the chooser
     * opens at its own default location before that.
     */
    private File currentDir = null;
    private JBinaryFileChooser chooser;

    private int id;
    /**
     * Each entry is an Object[] of {label, Byte code}. The combo box holds these arrays directly:
     * the renderer shows element 0, getResourceType reads element 1, and chooseResourceType
     * matches on element 1.
     */
    private Object resourceTypes[] = {
        new Object[] {ToolkitResources.getString("MIA.STRING"), new Byte((byte) 1)},
        new Object[] {ToolkitResources.getString("MIA.BINARY"), new Byte((byte) 16)},
        new Object[] {ToolkitResources.getString("MIA.NUMBER_SYMBOLS"), new Byte((byte) -2)},
        new Object[] {ToolkitResources.getString("MIA.DATETIME_SYMBOLS"), new Byte((byte) -3)},
        new Object[] {ToolkitResources.getString("MIA.COLLATION_TABLE"), new Byte((byte) -4)},
        new Object[] {ToolkitResources.getString("MIA.NORMALIZATION_TABLE"), new Byte((byte) -5)}
    };

    /**
     * Matched against the start of the file name (not the full path) by guessResourceID and
     * guessResourceType.
     */
    private static final String NUMBER_FORMAT_SYMBOL_PREFIX = "_nfs";
    private static final String DATETIME_FORMAT_SYMBOL_PREFIX = "_dfs";
    private static final String COLLATION_TABLE_PREFIX = "_col";
    private static final String NORMALIZATION_TABLE_PREFIX = "_nrm";

    /** Creates new form AddResourcePanel */
    public AddResourcePanel() {
        // Every widget field is null until initComponents returns, so the getters and setters
        // below must not be called earlier.
        initComponents();
        chooser = new JBinaryFileChooser(
                            ToolkitResources.getString("MIA.FILE_CHOOSER_TITLE"));
    }

    /**
     * Returns the same OK button as getOkButton.
     */
    public JButton getDefaultButton() {
        return btnOK;
    }

    public JButton getOkButton() {
        return btnOK;
    }

    public JButton getCancelButton() {
        return btnCancel;
    }

    public byte getResourceType() {
        // The selected item is one of the resourceTypes arrays, and element 1 holds its Byte code,
        // so choosing the binary entry yields 16.
        return ((Byte) ((Object[])cbResourceType.getModel().getSelectedItem())[1]).byteValue();
    }

    public int getResourceID() {
        // The text must be non-empty and within int range, or parseInt throws
        // NumberFormatException. IntegerDocument only filters each inserted piece on its own.
        return Integer.parseInt(txtResourceId.getText());
    }

    public void setResourceID(int z) {
        txtResourceId.setText(Integer.toString(z));
    }

    /**
     * Returns the encoded string for a string resource, otherwise
     * just the filename of the chosen binary resource.
     */
    public Object getResourceValue() {
        // The result follows the radio selection, not the combo box. A string is encoded over its
        // full char range, while a binary value is the raw path text with no check beyond what
        // drove the OK button.
        if( rbStringResource.isSelected() ) {
            String s = txtStringResource.getText();
            return i18nutils.encode(s.toCharArray(), 0, s.length());

        } else {
            return txtBinResource.getText();
        }
    }


    // Description:
    //   Called from within the constructor to initialize the form.
    private void initComponents() {//GEN-BEGIN:initComponents
        GridBagConstraints gridBagConstraints;

        buttonGroup = new ButtonGroup();
        topPanel = new JPanel();
        pnlBinResource = new JPanel();
        rbBinResource = new JRadioButton();
        lblBinresource = new JLabel();
        txtBinResource = new JTextField();
        btnBrowse = new JButton();
        pnlResourceId = new JPanel();
        lblResourceId = new JLabel();
        txtResourceId = new JTextField();
        // Set before any setText on this field, so every later entry passes through the integer
        // filter.
        txtResourceId.setDocument(new IntegerDocument());
        jPanel1 = new JPanel();
        lblResourceType = new JLabel();
        // The items are Object[] pairs, so the custom renderer set next is needed to show their
        // labels instead of array text.
        cbResourceType = new JComboBox(resourceTypes);
        cbResourceType.setRenderer(new ResourceTypeRenderer());
        // The type combo is user-editable only when MIAManagerDialog.isStandalone() returns true.
        // Otherwise the type is set by the radio handlers and by the file-name guess.
        cbResourceType.setEnabled(MIAManagerDialog.isStandalone());

        pnlStringResource = new JPanel();
        rbStringResource = new JRadioButton();
        lblStringResource = new JLabel();
        txtStringResource = new JTextField();
        // The string field uses a document that turns OK on or off as text is inserted.
        txtStringResource.setDocument(new ResourceStringDocument());
        jPanel4 = new JPanel();
        controlsPanel = new JPanel();
        separator = new JSeparator();
        jPanel5 = new JPanel();
        btnOK = new JButton();
        btnCancel = new JButton();

        setLayout(new BorderLayout());

        topPanel.setLayout(new GridBagLayout());

        pnlBinResource.setLayout(new BorderLayout(8, 4));

        pnlBinResource.setBorder(new EmptyBorder(new java.awt.Insets(8, 4, 8, 4)));
        pnlBinResource.setToolTipText(ToolkitResources.getString("MIA.ADD_BIN_RESOURCE_TOOLTIP"));
        buttonGroup.add(rbBinResource);
        rbBinResource.setMnemonic(ToolkitResources.getString("MIA.ADD_BIN_RESOURCE_SHORTCUT").charAt(0));
        rbBinResource.setText(ToolkitResources.getString("MIA.ADD_BIN_RESOURCE"));
        rbBinResource.setToolTipText(ToolkitResources.getString("MIA.ADD_BIN_RESOURCE_TOOLTIP"));
        rbBinResource.setMargin(new java.awt.Insets(2, 0, 2, 2));
        rbBinResource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rbBinResourceActionPerformed(evt);
            }
        });

        pnlBinResource.add(rbBinResource, BorderLayout.NORTH);

        lblBinresource.setHorizontalAlignment(SwingConstants.LEFT);
        lblBinresource.setText(ToolkitResources.getString("MIA.FILENAME") + ":");
        // The binary label, field and browse button start disabled because the string radio is
        // selected by default.
        lblBinresource.setEnabled(false);
        lblBinresource.setPreferredSize(new java.awt.Dimension(80, 14));
        pnlBinResource.add(lblBinresource, BorderLayout.WEST);

        txtBinResource.setToolTipText(ToolkitResources.getString("MIA.BIN_FILE_TOOLTIP"));
        txtBinResource.setEnabled(false);
        txtBinResource.setPreferredSize(new java.awt.Dimension(150, 20));
        txtBinResource.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                txtBinResourceKeyTyped(evt);
            }
        });

        pnlBinResource.add(txtBinResource, BorderLayout.CENTER);

        btnBrowse.setMnemonic(ToolkitResources.getString("MIA.BROWSE_BUTTON_SHORTCUT").charAt(0));
        btnBrowse.setText(ToolkitResources.getString("MIA.BROWSE_BUTTON") + "...");
        btnBrowse.setToolTipText(ToolkitResources.getString("MIA.BROWSE_BUTTON_TOOLTIP"));
        btnBrowse.setEnabled(false);
        btnBrowse.setPreferredSize(new java.awt.Dimension(90, 23));
        btnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnBrowseActionPerformed(evt);
            }
        });

        pnlBinResource.add(btnBrowse, BorderLayout.EAST);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // Rows of topPanel: ID and type at gridy 0, binary file at 1, string at 2. Each row
        // stretches horizontally with weight 1.
        topPanel.add(pnlBinResource, gridBagConstraints);

        pnlResourceId.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));


        pnlResourceId.setBorder(new EmptyBorder(new java.awt.Insets(8, 4, 8, 4)));
        lblResourceId.setHorizontalAlignment(SwingConstants.LEFT);
        lblResourceId.setLabelFor(txtResourceId);
        lblResourceId.setText(ToolkitResources.getString("MIA.RESOURCE_ID") + ":");
        lblResourceId.setPreferredSize(new java.awt.Dimension(80, 14));
        pnlResourceId.add(lblResourceId);

        txtResourceId.setToolTipText(ToolkitResources.getString("MIA.RESOURCE_ID_TOOLTIP"));
        txtResourceId.setPreferredSize(new java.awt.Dimension(100, 20));
        pnlResourceId.add(txtResourceId);

        jPanel1.setMinimumSize(new java.awt.Dimension(20, 10));
        jPanel1.setPreferredSize(new java.awt.Dimension(20, 10));
        // Empty fixed-size panel used as a 20-pixel gap between the ID field and the type label.
        pnlResourceId.add(jPanel1);

        lblResourceType.setText(ToolkitResources.getString("MIA.RESOURCE_TYPE") + ":");
        pnlResourceId.add(lblResourceType);

        cbResourceType.setToolTipText(ToolkitResources.getString("MIA.RESOURCE_TYPE_TOOLTIP"));
        cbResourceType.setPreferredSize(new java.awt.Dimension(130, 22));
        pnlResourceId.add(cbResourceType);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        topPanel.add(pnlResourceId, gridBagConstraints);

        pnlStringResource.setLayout(new BorderLayout(8, 4));

        pnlStringResource.setBorder(new EmptyBorder(new java.awt.Insets(8, 4, 4, 4)));
        pnlStringResource.setToolTipText("Enter string resource");
        buttonGroup.add(rbStringResource);
        rbStringResource.setMnemonic(ToolkitResources.getString("MIA.ADD_STRING_RESOURCE_SHORTCUT").charAt(0));
        // The default selection matches the combo's initial entry at index 0, the string type with
        // code 1.
        rbStringResource.setSelected(true);
        rbStringResource.setText(ToolkitResources.getString("MIA.ADD_STRING_RESOURCE"));
        rbStringResource.setToolTipText(ToolkitResources.getString("MIA.ADD_STRING_RESOURCE_TOOLTIP"));
        rbStringResource.setMargin(new java.awt.Insets(2, 0, 2, 2));
        rbStringResource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rbStringResourceActionPerformed(evt);
            }
        });

        pnlStringResource.add(rbStringResource, BorderLayout.NORTH);

        lblStringResource.setHorizontalAlignment(SwingConstants.LEFT);
        lblStringResource.setText(ToolkitResources.getString("MIA.STRING") + ":");
        lblStringResource.setHorizontalTextPosition(SwingConstants.LEFT);
        lblStringResource.setPreferredSize(new java.awt.Dimension(80, 14));
        pnlStringResource.add(lblStringResource, BorderLayout.WEST);

        txtStringResource.setToolTipText("Enter new string");
        txtStringResource.setPreferredSize(new java.awt.Dimension(150, 20));
        txtStringResource.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                txtStringResourceKeyTyped(evt);
            }
        });

        pnlStringResource.add(txtStringResource, BorderLayout.CENTER);

        // Empty 90-wide panel that takes the place of the browse button in the binary row, so the
        // two text fields line up.
        jPanel4.setPreferredSize(new java.awt.Dimension(90, 10));
        pnlStringResource.add(jPanel4, BorderLayout.EAST);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        topPanel.add(pnlStringResource, gridBagConstraints);

        add(topPanel, BorderLayout.NORTH);

        controlsPanel.setLayout(new BoxLayout(controlsPanel, BoxLayout.Y_AXIS));

        controlsPanel.setBorder(new EmptyBorder(new java.awt.Insets(4, 4, 0, 0)));
        separator.setPreferredSize(new java.awt.Dimension(300, 2));
        controlsPanel.add(separator);

        jPanel5.setLayout(new FlowLayout(FlowLayout.RIGHT, 4, 4));

        jPanel5.setBorder(new EmptyBorder(new java.awt.Insets(8, 1, 1, 1)));
        btnOK.setMnemonic(ToolkitResources.getString("MIA.OK_BUTTON_SHORTCUT").charAt(0));
        btnOK.setText(ToolkitResources.getString("MIA.OK_BUTTON"));
        btnOK.setToolTipText(ToolkitResources.getString("MIA.OK_BUTTON"));
        // OK starts disabled; the handlers enable it once the active value is non-empty or names a
        // readable file.
        btnOK.setEnabled(false);
        jPanel5.add(btnOK);

        btnCancel.setMnemonic(ToolkitResources.getString("MIA.CANCEL_BUTTON_SHORTCUT").charAt(0));
        btnCancel.setText(ToolkitResources.getString("MIA.CANCEL_BUTTON"));
        btnCancel.setToolTipText(ToolkitResources.getString("MIA.CANCEL_BUTTON"));
        btnCancel.setHorizontalAlignment(SwingConstants.RIGHT);
        jPanel5.add(btnCancel);

        controlsPanel.add(jPanel5);

        add(controlsPanel, BorderLayout.SOUTH);

    }//GEN-END:initComponents

    private void txtBinResourceKeyTyped(KeyEvent evt) {
        // keyTyped fires before the key's edit reaches the document, so the text is read once the
        // event is handled. OK then tracks whether that path names an existing, readable file.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String filePath = txtBinResource.getText();
                System.out.println(filePath);
                btnOK.setEnabled(isFileValid(filePath));
            }
        });
    }

    /**
     * Deferred like the binary handler, so the length is read after the edit lands. This also
     * catches deletions, which ResourceStringDocument does not see.
     */
    private void txtStringResourceKeyTyped(KeyEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                btnOK.setEnabled(txtStringResource.getText().length() > 0);
            }
        });
    }

    private void btnBrowseActionPerformed(ActionEvent evt) {
        // A null currentDir leaves the chooser at whatever directory it already had.
        if (currentDir != null) {
            chooser.setCurrentDirectory(currentDir);
        }

        // Blocks until the modal dialog closes. Cancelling leaves the path, ID and type untouched.
        int val = chooser.showOpenDialog(this);
        if (val == JFileChooser.APPROVE_OPTION) {
            java.io.File f = chooser.getSelectedFile();
            String filePath = f.getPath();
            txtBinResource.setText(filePath);
            // Remembered so the next browse opens in the same folder.
            currentDir = f.getParentFile();
            btnOK.setEnabled(isFileValid(filePath));
            // A result of -1 means the name has no known prefix, so any ID the user already typed
            // is kept.
            int resID = guessResourceID(filePath);
            if (resID != -1) {
                txtResourceId.setText(Long.toString(resID));
            }
            // Example: choosing "/data/_dfs_fr.res" gives ID 2147483645 and selects the entry with
            // code -3. A name without a prefix selects code 16.
            chooseResourceType(guessResourceType(filePath));
        }
    }

    private int guessResourceID(String filePath) {
        int resID = -1;
        // lastIndexOf returns -1 when there is no separator, so the +1 keeps the whole string as
        // the name.
        String fileName = filePath.substring(
                         filePath.lastIndexOf(File.separatorChar) + 1);
        // Prefixes are tested in this order, and the first match decides the ID.
        if (fileName.startsWith(NUMBER_FORMAT_SYMBOL_PREFIX)) {
            resID = 2147483646;

        } else if (fileName.startsWith(DATETIME_FORMAT_SYMBOL_PREFIX)) {
            resID = 2147483645;

        } else if (fileName.startsWith(COLLATION_TABLE_PREFIX)) {
            resID = 2147483617;

        } else if (fileName.startsWith(NORMALIZATION_TABLE_PREFIX)) {
            resID = 2147483616;

        }

        return resID;
    }

    private byte guessResourceType(String filePath) {
        // Null or empty paths fall back to 16, the same code as an unmatched name.
        if (filePath == null || filePath.length() == 0) {
            return 16;
        }

        String fileName = filePath.substring(
                         filePath.lastIndexOf(File.separatorChar) + 1);
        // Uses the same prefix order as guessResourceID, so the guessed ID and type always come
        // from the same prefix.
        if (fileName.startsWith(NUMBER_FORMAT_SYMBOL_PREFIX)) {
            return -2;

        } else if (fileName.startsWith(DATETIME_FORMAT_SYMBOL_PREFIX)) {
            return -3;

        } else if (fileName.startsWith(COLLATION_TABLE_PREFIX)) {
            return -4;

        } else if (fileName.startsWith(NORMALIZATION_TABLE_PREFIX)) {
            return -5;

        }

        return 16;

    }

    /**
     * Switching to string mode disables the binary inputs, recomputes OK from the string length,
     * and forces type 1 even if a binary type was chosen.
     */
    private void rbStringResourceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_rbStringResourceActionPerformed
        txtBinResource.setEnabled(false);
        btnBrowse.setEnabled(false);
        lblBinresource.setEnabled(false);
        txtStringResource.setEnabled(true);
        lblStringResource.setEnabled(true);
        btnOK.setEnabled(txtStringResource.getText().length() > 0);
        chooseResourceType((byte) 1);
    }//GEN-LAST:event_rbStringResourceActionPerformed

    /**
     * Switching to binary mode reuses any path already typed: OK reflects whether it is readable,
     * and the type is guessed from its name.
     */
    private void rbBinResourceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_rbBinResourceActionPerformed
        txtBinResource.setEnabled(true);
        btnBrowse.setEnabled(true);
        lblBinresource.setEnabled(true);
        txtStringResource.setEnabled(false);
        lblStringResource.setEnabled(false);
        String filePath = txtBinResource.getText();
        btnOK.setEnabled(isFileValid(filePath));
        chooseResourceType(guessResourceType(txtBinResource.getText()));
    }//GEN-LAST:event_rbBinResourceActionPerformed

    /**
     * Empty or null paths are invalid without touching the file system; otherwise the path must
     * exist and be readable.
     */
    private boolean isFileValid(String filePath) {
        boolean valid = false;
        if (filePath != null && filePath.length() > 0) {
            File f = new File(filePath);
            valid = (f.exists() && f.canRead());
        }
        return valid;
    }

    /**
     * Linear scan that selects the first entry whose code equals type. If no code matches, the
     * current selection is left as is.
     */
    private void chooseResourceType(byte type) {
        ComboBoxModel model = cbResourceType.getModel();
        int len = model.getSize();
        for (int i = 0; i < len; i++) {
            Object[] item = (Object[]) model.getElementAt(i);
            if (type == ((Byte)item[1]).byteValue()) {
                cbResourceType.setSelectedIndex(i);
                break;
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JRadioButton rbBinResource;
    private JLabel lblBinresource;
    private JButton btnCancel;
    private JTextField txtStringResource;
    private JPanel pnlBinResource;
    private JTextField txtResourceId;
    private JButton btnOK;
    private JTextField txtBinResource;
    private JPanel controlsPanel;
    private JLabel lblStringResource;
    private JButton btnBrowse;
    private JRadioButton rbStringResource;
    private JPanel pnlResourceId;
    private JLabel lblResourceType;
    private JPanel jPanel5;
    private JPanel jPanel4;
    private JPanel jPanel1;
    private JLabel lblResourceId;
    private JComboBox cbResourceType;
    private JPanel pnlStringResource;
    private JPanel topPanel;
    /**
     * Groups the two radio buttons so that selecting one deselects the other.
     */
    private ButtonGroup buttonGroup;
    private JSeparator separator;
    // End of variables declaration//GEN-END:variables


    class ResourceTypeRenderer extends DefaultListCellRenderer {

        /**
         * extracts the resource type description from item
         */
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call applies the list's selection colors and focus look; the text is
            // then replaced with the label from element 0 of the pair.
            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            setText((String) ((Object[])value)[0]);
            setIcon(null);
            return this;
        }
    }

    /**
     * Filters input to the resource ID field.
     */
    class IntegerDocument extends PlainDocument {

        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {

            // Each inserted piece must parse as an int by itself. For example, typing "-" alone
            // beeps and is dropped, while pasting "-5" is accepted.
            try {
                Integer.parseInt(str);

            } catch (NumberFormatException ne) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            super.insertString(offs, str, a);
        }
    }

    class ByteDocument extends PlainDocument {

        /**
         * Same rule as IntegerDocument but bounded to byte range, so "127" is inserted while "200"
         * beeps.
         */
        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {

            try {
                Byte.parseByte(str);

            } catch (NumberFormatException ne) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            super.insertString(offs, str, a);
        }
    }

    /**
     * Document for resource strings
     */
    class ResourceStringDocument extends PlainDocument {

        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {
            // A non-empty insert is stored and enables OK. An empty insert stores nothing and
            // disables OK, even if the field already has text.
            if (str.length() > 0) {
                super.insertString(offs, str, a);
                btnOK.setEnabled(true);
            } else {
                btnOK.setEnabled(false);
            }
        }
    }

}
