package com.sun.kvem.security;

import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog for choosing how an imported certificate is stored: as a
 * trusted certificate under a new alias, or as a replacement of the
 * certificate chain of an existing private key.
 */
public class ImportCertDialog extends JDialog {
    /** Panel's title. */
    private static final String S_TITLE =
        ToolkitResources.getString("CERTIMPORT_DLG.TITLE");

    /** {@link #okButton} button label. */
    private static final String S_OK_LABEL =
        ToolkitResources.getString("OK");

    /** {@link #okButton} mnemonic. */
    private static final String S_OK_MNEMONIC =
        ToolkitResources.getString("OK_SHORTCUT");

    /** {@link #okButton} tooltip. */
    private static final String S_OK_TOOLTIP =
        ToolkitResources.getString("OK_HELP");

    /** {@link #cancelButton} button label. */
    private static final String S_CANCEL_LABEL =
        ToolkitResources.getString("CANCEL");

    /** {@link #cancelButton} mnemonic. */
    private static final String S_CANCEL_MNEMONIC =
        ToolkitResources.getString("CANCEL_SHORTCUT");

    /** {@link #cancelButton} tooltip. */
    private static final String S_CANCEL_TOOLTIP =
        ToolkitResources.getString("CANCEL_HELP");

    /** {@link #rbImportTrustedCert} label. */
    private static final String S_IMPORT_TRUSTED_LABEL =
        ToolkitResources.getString("CERTIMPORT_DLG.IMPORT_TRUSTED_LABEL");

    /** {@link #rbReplaceCertChain} label. */
    private static final String S_REPLACE_CHAIN_LABEL =
        ToolkitResources.getString("CERTIMPORT_DLG.REPLACE_CHAIN_LABEL");

    /** {@link #txfCertificateAlias} label. */
    private static final String S_CERTIFICATE_ALIAS =
        ToolkitResources.getString("CERTIMPORT_DLG.CERTIFICATE_ALIAS");

    /** {@link #txfCertificateAlias} mnemonic. */
    private static final String S_CERTIFICATE_ALIAS_MNEMONIC =
        ToolkitResources.getString("CERTIMPORT_DLG.CERTIFICATE_ALIAS_SHORTCUT");

    /** {@link #cbxPrivateKeyAlias} label. */
    private static final String S_PRIVATEKEY_ALIAS =
        ToolkitResources.getString("CERTIMPORT_DLG.PRIVATEKEY_ALIAS");

    /** {@link #cbxPrivateKeyAlias} mnemonic. */
    private static final String S_PRIVATEKEY_ALIAS_MNEMONIC =
        ToolkitResources.getString("CERTIMPORT_DLG.PRIVATEKEY_ALIAS_SHORTCUT");

    /** Label associated with {@link #txfCertificateAlias}.  */
    private final JLabel lblCertificateAlias;

    /** Label associated with {@link #cbxPrivateKeyAlias}. */
    private final JLabel lblPrivateKeyAlias;

    /** Name of alias of the imported trusted certificate. */
    private final JTextField txfCertificateAlias;

    /** Name of the aliases of private keys for the certificate change. */
    private final JComboBox cbxPrivateKeyAlias;

    /** Import trusted certificate option. */
    private final JRadioButton rbImportTrustedCert;

    /** Replace certificate chain option. */
    private final JRadioButton rbReplaceCertChain;

    /** OK button. */
    private final JButton okButton;

    /** Cancel button. */
    private final JButton cancelButton;

    /**
     * Set when current edit is canceled. If not canceled the chosen
     * option and alias are stored when the dialog closes.
     */
    private boolean cancel;


    private boolean trustedCertAlias = true;
    private String alias;
    private String privateKeyAliases[];


    /**
     * Creates a new {@code ImportCertDialog} for the given {@code owner}.
     *
     * @param owner     top level frame that owns this dialog
     */
    public ImportCertDialog(Frame owner) {
        super(owner, S_TITLE, true);

        Insets in  = new Insets(0, 2, 5, 2);
        Border border = BorderFactory.createEmptyBorder(4, 4, 4, 4);

        JPanel importCertificateSelection = new JPanel(new BorderLayout());
        rbImportTrustedCert = new JRadioButton(S_IMPORT_TRUSTED_LABEL);
        importCertificateSelection.add(rbImportTrustedCert, BorderLayout.NORTH);

        TableLayout imports  = new TableLayout(2);
        imports.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        imports.setColumnAlignment(0, TableLayout.WEST);
        imports.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        imports.setInsets(in);

        JPanel trustImportPanel = new JPanel(imports);
        // Trusted Alias Name
        txfCertificateAlias = new JTextField(20);
        lblCertificateAlias = addLabeledComponent(
               trustImportPanel, S_CERTIFICATE_ALIAS, S_CERTIFICATE_ALIAS_MNEMONIC, txfCertificateAlias);
        
        trustImportPanel.setBorder(border);
        importCertificateSelection.add(trustImportPanel, BorderLayout.CENTER);

        JPanel replaceCertChainSelection = new JPanel(new BorderLayout());
        rbReplaceCertChain = new JRadioButton(S_REPLACE_CHAIN_LABEL);
        replaceCertChainSelection.add(rbReplaceCertChain, BorderLayout.NORTH);

        TableLayout props    = new TableLayout(2);
        props.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        props.setColumnAlignment(0, TableLayout.WEST);
        props.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        props.setInsets(in);

        JPanel replaceCertChainPanel = new JPanel(props);
        cbxPrivateKeyAlias = new JComboBox();
        lblPrivateKeyAlias = addLabeledComponent(
                replaceCertChainPanel, S_PRIVATEKEY_ALIAS, S_PRIVATEKEY_ALIAS_MNEMONIC, cbxPrivateKeyAlias);
        
        replaceCertChainPanel.setBorder(border);
        replaceCertChainSelection.add(replaceCertChainPanel, BorderLayout.CENTER);
        
        JPanel central = new JPanel(new GridLayout(2, 1));

        central.add(importCertificateSelection);
        central.add(replaceCertChainSelection);
        central.setBorder(border);

        // Group the import option radio buttons.
        ButtonGroup bgImportOptions = new ButtonGroup();
        bgImportOptions.add(rbImportTrustedCert);
        bgImportOptions.add(rbReplaceCertChain);

        // Register listener handling enablement of components.
        ActionListener al =  new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                updateUI();
            }
        };
        rbImportTrustedCert.addActionListener(al);
        rbReplaceCertChain.addActionListener(al);
        txfCertificateAlias.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent evt) {
                eventResponse(evt);
            }
            public void insertUpdate(DocumentEvent evt) {
                eventResponse(evt);
            }
            public void removeUpdate(DocumentEvent evt) {
                eventResponse(evt);
            }
            private void eventResponse(DocumentEvent evt) {
                ImportCertDialog.this.updateUI();
            } 
        });
        cbxPrivateKeyAlias.addActionListener(al);

        // Handle basic button operations.
        okButton     = createButton(S_OK_LABEL,     S_OK_MNEMONIC,     S_OK_TOOLTIP);
        cancelButton = createButton(S_CANCEL_LABEL, S_CANCEL_MNEMONIC, S_CANCEL_TOOLTIP);
        ActionListener actionHandler = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Any button press closes the dialog; only the cancel button marks the edit as
                // canceled.
                cancel = ae.getSource() == cancelButton;
                setVisible(false);
            }
        };
        okButton.addActionListener(actionHandler);
        cancelButton.addActionListener(actionHandler);
        JPanel lower = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        lower.add(okButton);
        lower.add(cancelButton);

        // Position the components within the frame.
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(central, BorderLayout.NORTH);
        cp.add(lower,   BorderLayout.SOUTH);

        // Pack and position this frame.
        pack();
        // The dialog is reused by edit; closing with the window control leaves cancel true, so
        // nothing is stored.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        WindowUtils.center(this, getOwner());
    }

    /**
     * Sets the private key aliases.
     *
     * @param privateKeyAliases - the private key aliases.
     */
    public void setPrivateKeyAliases(String [] privateKeyAliases) {
        this.privateKeyAliases = privateKeyAliases;
    }


    public boolean isTrustedCertAlias() {
        return trustedCertAlias;
    }

    public void setTrustedCertAlias(boolean trustedCertAlias) {
        this.trustedCertAlias = trustedCertAlias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Perform alias edits.
     */
    public boolean edit() {
        // Assumed canceled until OK is pressed, so closing by the window frame counts as cancel.
        cancel = true;

        if (privateKeyAliases != null && privateKeyAliases.length != 0) {
            int selectedItem = 0;
            cbxPrivateKeyAlias.removeAllItems();
            for (int i = 0; i < privateKeyAliases.length; i++) {
                // If the current alias matches a private key alias, that entry is preselected;
                // otherwise the first entry is.
                if (privateKeyAliases[i].equals(alias)) {
                    selectedItem = i;
                }
                cbxPrivateKeyAlias.addItem(privateKeyAliases[i]);
            }
            if (trustedCertAlias) {
                txfCertificateAlias.setText(alias);
                // In trusted mode no private key is preselected, so switching to replace mode
                // keeps OK disabled until one is chosen.
                selectedItem = -1;
            }
            cbxPrivateKeyAlias.setSelectedIndex(selectedItem);

            rbImportTrustedCert.setSelected(trustedCertAlias);
            rbReplaceCertChain.setSelected(!trustedCertAlias);
            rbReplaceCertChain.setEnabled(true);

        } else {
            // Initialize the dialog.
            txfCertificateAlias.setText(alias);
            // Without private key aliases, replacing a chain is impossible, so only the trusted
            // option is offered and enabled.
            cbxPrivateKeyAlias.setSelectedIndex(-1);
            cbxPrivateKeyAlias.removeAllItems();

            rbImportTrustedCert.setSelected(true);
            rbReplaceCertChain.setSelected(false);
            rbReplaceCertChain.setEnabled(false);
        }
        // Sets the enablement to match the initial selection before the modal dialog blocks.
        updateUI();

        // Show the dialog.
        setVisible(true);
        // setVisible blocks until the modal dialog is hidden, so the results are read only after
        // the user has finished.
        if (!cancel) {
            trustedCertAlias = rbImportTrustedCert.isSelected();
            if (trustedCertAlias) {
                // Trusted certificate aliases are stored in lower case; "MyCert" is saved as
                // "mycert".
                alias = txfCertificateAlias.getText().toLowerCase();
            } else {
                alias = (String) cbxPrivateKeyAlias.getSelectedItem();
            }

            return true;
        }

        return false;
    }

    /**
     * Determines which components are enabled and enables or disables them.
     */
    private void updateUI() {
        boolean isTrustedCertAlias = rbImportTrustedCert.isSelected();
        
        lblCertificateAlias.setEnabled(isTrustedCertAlias);
        txfCertificateAlias.setEnabled(isTrustedCertAlias);
        
        lblPrivateKeyAlias.setEnabled(! isTrustedCertAlias);
        cbxPrivateKeyAlias.setEnabled(! isTrustedCertAlias);

        // OK is enabled only when the selected option has a value: a non-empty alias text, or a
        // chosen private key.
        okButton.setEnabled( (isTrustedCertAlias && txfCertificateAlias.getText().length() > 0)
                               || (! isTrustedCertAlias && cbxPrivateKeyAlias.getSelectedIndex() != -1));
    }

    /**
     * Helper method for creating a labeled input and adding it to the given
     * panel.
     */
    private JLabel addLabeledComponent(
            JPanel panel, String label, String mnemonic, JComponent comp) {

        JLabel l = new JLabel(label + ":");
        // Null or empty mnemonic strings are skipped, since charAt(0) would throw on them.
        if (mnemonic != null && mnemonic.length() > 0) {
            l.setDisplayedMnemonic(mnemonic.charAt(0));
        }
        // Ties the mnemonic to the input, so the shortcut focuses the field or combo box.
        l.setLabelFor(comp);
        panel.add(l);
        panel.add(comp);

        return l;
    }

    /**
     * Helper method for creating a button with a mnemonic and tooltip.
     */
    private static JButton createButton(String text, String mnem, String tip) {
        JButton cancel = new JButton(text);
        if (mnem != null && mnem.length() > 0) {
            cancel.setMnemonic(mnem.charAt(0));
        }
        cancel.setToolTipText(tip);
        return cancel;
    }
}
