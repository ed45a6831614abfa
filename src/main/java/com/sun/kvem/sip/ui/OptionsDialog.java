/*
 * Edits the SIP server's settings on two tabs, one panel for the proxy and one for the registrar;
 * the dialog only forwards values to and from them. A caller fills it with
 * initializeConfiguration, shows it, and after it closes reads getStatus and, for OK,
 * getConfiguration. addButtons is shared with ListeningPointDialog, so both dialogs get the same
 * button row and the same Enter and Escape keys.
 */
package com.sun.kvem.sip.ui;

import com.sun.kvem.sip.IPAddress;
import com.sun.kvem.sip.ServerListeningPoint;
import com.sun.kvem.sip.UserRegistration;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * The SIP server's options: the proxy (address, listening points, authentication) and the
 * registrar (fixed registrations, domains). The values go in and out as a Hashtable with the keys
 * "authentication" (Boolean), "address" (IPAddress), "ports" (ServerListeningPoint[]), "domains"
 * (String[]) and "registrations" (UserRegistration[]). The status is OK after OK, else CANCEL.
 */
public class OptionsDialog extends JDialog {
    public static final int OK = 0;
    public static final int CANCEL = 1;

    /**
     * Starts at CANCEL. Only the OK button sets OK, and neither button checks the values in the
     * panels.
     */
    private int status = CANCEL;
    private ProxyPanel proxyPanel;
    private RegistrarPanel registrarPanel;

    public OptionsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(ToolkitResources.getString("SIP.OPTIONS_DLG_TITLE"));

        proxyPanel = new ProxyPanel(this);
        registrarPanel = new RegistrarPanel(this);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(ToolkitResources.getString("SIP.PROXY_TAB"), proxyPanel);
        tabs.addTab(ToolkitResources.getString("SIP.REGISTRAR_TAB"), registrarPanel);
        tabs.setBorder(new EmptyBorder(8, 8, 0, 8));
        getContentPane().add(tabs, BorderLayout.CENTER);

        // OK and Cancel only record the choice and hide the dialog; reading the values is left to
        // the caller.
        addButtons(this, new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                status = OK;
                setVisible(false);
            }
        }, new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                status = CANCEL;
                setVisible(false);
            }
        });
        pack();
    }

    /** Adds the OK and Cancel buttons below the dialog's content; Enter is OK, Escape is Cancel. */
    static void addButtons(JDialog dialog, ActionListener ok, Action cancel) {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        buttons.setBorder(new EmptyBorder(8, 4, 8, 4));
        JButton btnOk = new JButton(ToolkitResources.getString("OK"));
        btnOk.addActionListener(ok);
        buttons.add(btnOk);
        JButton btnCancel = new JButton(ToolkitResources.getString("CANCEL"));
        btnCancel.addActionListener(cancel);
        buttons.add(btnCancel);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);

        // Enter presses OK wherever the focus is in the dialog, unless the focused component uses
        // Enter itself.
        dialog.getRootPane().setDefaultButton(btnOk);
        // Escape is bound for any focused component inside the root pane and is looked up under
        // the name CANCEL. The next line maps that name to the cancel Action, so the two lines
        // only work together.
        dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CANCEL");
        dialog.getRootPane().getActionMap().put("CANCEL", cancel);
    }

    /** Fills the panels from the configuration values. */
    public void initializeConfiguration(Hashtable config) {
        // The authentication entry must be a Boolean: the cast and the unboxing throw on a missing
        // value.
        proxyPanel.useAuthorization(((Boolean) config.get("authentication")).booleanValue());
        proxyPanel.setAddress((IPAddress) config.get("address"));
        proxyPanel.setListeningPoints((ServerListeningPoint[]) config.get("ports"));
        // Only domains may be missing, and a null becomes an empty array. Address, ports and
        // registrations go to the panels as they are.
        String[] domains = (String[]) config.get("domains");
        registrarPanel.setDomains(domains != null ? domains : new String[0]);
        registrarPanel.setRegistrations((UserRegistration[]) config.get("registrations"));
    }

    /** The values as the user left them. */
    public Hashtable getConfiguration() {
        // Builds a new table on each call, with the same five keys that initializeConfiguration
        // reads. Hashtable refuses null values, so each panel getter must return an object here.
        Hashtable config = new Hashtable();
        config.put("authentication", Boolean.valueOf(proxyPanel.isUsedAuthentication()));
        config.put("address", proxyPanel.getAddress());
        config.put("ports", proxyPanel.getListeningPoints());
        config.put("domains", registrarPanel.getDomains());
        config.put("registrations", registrarPanel.getRegistrations());
        return config;
    }

    public int getStatus() {
        return status;
    }
}
