/*
 * Builds the network preferences panel for HTTP and HTTPS proxies. createPropertyEditors creates
 * editors bound to preference keys, keeps the host, port and authentication editors in fields, and
 * returns them in a fixed order that createGUI reads by index when it lays them out. The proxy-use
 * checkbox governs the host, port and authentication controls, and the authentication checkbox
 * governs user and password. Text edits in the four host and port fields call
 * enableAuthentication, which enables the authentication checkbox. createGUI reads the fields set
 * in createPropertyEditors, so that method must run first.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.HostProperty;
import com.sun.kvem.preferences.PasswordProperty;
import com.sun.kvem.preferences.PortProperty;
import com.sun.kvem.preferences.RadioProperty;
import com.sun.kvem.preferences.UserProperty;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * GUI for the NetworkConfig Panel
 */
public class ProxyExtension extends SimpleExtension {


    /* An array of all checkable Editors. Used to apply a DocumentListener.
     * Has a little shady implementation, it becomes harder to maintain if 
     * new text editors are added or removed.
     */
    private EditableProperty[] checkEditors;

    /* These members are referenced outside of createPropertyEditors, so we save references
     * to them.
     */
    private HostProperty host;
    /**
     * Kept as fields because enableAuthentication reads the host and port values and toggles auth,
     * and createGUI adds label dependents to auth.
     */
    private HostProperty host_https;
    private PortProperty port;
    private PortProperty port_https;
    private BooleanProperty auth;

    /**
     * Constructor
     */
    public ProxyExtension(ExtensionModuleManager manager) {
        super(manager);
    }


    /**
     * Returns the name of ProxyExtension
     * @return the name of ProxyExtension
     */
    public String getName() {
        return ToolkitResources.getString("NETCONF_NAME");
    }

    /**
     * Returns the label of ProxyExtension
     * @return the label of ProxyExtension
     */
    @Override
    public String getLabel() {
        return ToolkitResources.getString("NETCONF_LABEL");
    }

    @Override
    public int getMnemonic() {
        // Takes the first character of the resource string as the mnemonic; an empty string would
        // throw StringIndexOutOfBoundsException.
        return ToolkitResources.getString("NETCONF_LABEL_SHORTCUT").charAt(0);
    }
    
    @Override
    public String getDescription() {
        return ToolkitResources.getString("NETCONF_DESCRIPTION");
    }

    /**
     * Shared by all instances and referenced by index: 0 and 1 head the HTTP and HTTPS rows, 2 to
     * 4 are column headings, and 5 and 6 sit beside the user and password fields.
     */
    private static ResourceLabel[] labels = {
        new ResourceLabel("HTTP"),
        new ResourceLabel("SECURITY"),
        new ResourceLabel("TYPE"),
        new ResourceLabel("PROXY_SERVER_ADDRESS"),
        new ResourceLabel("PORT"),
        new ResourceLabel("PROXY_USER"),
        new ResourceLabel("PROXY_PASSWORD")
    };

    @Override
    protected EditableProperty[] createPropertyEditors(Properties properties) {
        host = new HostProperty(properties, labels[0].getText(),
                "http.proxyHost",
                false);
        host.useColonLabel(false);
        host_https = new HostProperty(properties, labels[1].getText(),
                "https.proxyHost");
        host_https.useColonLabel(false);

        port = new PortProperty(properties, labels[4].getText(),
                "http.proxyPort",
                false);
        // The HTTPS port reuses labels[4] as its caption, the same one as the HTTP port.
        port_https = new PortProperty(properties, labels[4].getText(),
                "https.proxyPort");

        final UserProperty user = new UserProperty(properties, labels[5].getText(),
                "proxy.userName");
        user.useColonLabel(false);
        final PasswordProperty passwd = new PasswordProperty(properties, labels[6].getText(),
                "proxy.password");
        passwd.useColonLabel(false);

        auth= new BooleanProperty(properties,
                ToolkitResources.getString("PROXY_AUTHENTICATION"),
                "proxy.authentication");
        auth.setEnabled(false);  // Initially Authentication is disabled.
        
        auth.addDisableDependent(user);
        auth.addDisableDependent(passwd);

        final BooleanProperty proxyUse = new BooleanProperty(properties, ToolkitResources.getString("PROXY_USE"),
                "proxy.use");
        proxyUse.setEnabled(true);
        proxyUse.addDisableDependent(host);
        proxyUse.addDisableDependent(port);
        proxyUse.addDisableDependent(host_https);
        proxyUse.addDisableDependent(port_https);
        proxyUse.addDisableDependent(auth);
        // Recomputes user and password enablement on each proxy-use action, so they stay enabled
        // only while both checkboxes are ticked; e.g. unticking proxy use while auth is ticked
        // disables both.
        proxyUse.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                user.setEnabled(auth.getBoolean() && proxyUse.getBoolean());
                passwd.setEnabled(auth.getBoolean() && proxyUse.getBoolean());
            }
        });

        // Environment
        final BooleanProperty updateCheck = new BooleanProperty(properties,
                ToolkitResources.getString("CHECK_FOR_UPDATES"),
                "uc.enable");
        // If the update-centre class cannot be loaded, the update-check option is hidden rather
        // than left out, so the returned array keeps its length and indices.
        try {
            Class.forName("com.sun.kvem.environment.UpdateCentreImpl");
        } catch (ClassNotFoundException cnfe) {
            updateCheck.setVisible(false);
        }

        // Build the array of checkable editprs.
        checkEditors = new EditableProperty[4];
        // Only these four editors are watched: createGUI attaches the document listener to them,
        // and enableAuthentication reads the same four values.
        checkEditors[0] = host;
        checkEditors[1] = host_https;
        checkEditors[2] = port;
        checkEditors[3] = port_https;

        // createGUI relies on this order: 0 host, 1 HTTPS host, 2 port, 3 HTTPS port, 4 HTTP
        // version, 5 user, 6 password, 7 auth, 8 proxy use, 9 update check. Reordering breaks its
        // index lookups and the BooleanProperty cast.
        return new EditableProperty[]{
                    host,
                    host_https,
                    port,
                    port_https,
                    new RadioProperty(properties,
                    ToolkitResources.getString("NETCONF_HTTP_VERSION"),
                    "http.version",
                    new String[]{"HTTP/1.1", "HTTP/1.0"},
                    new String[]{"HTTP/1.1", "HTTP/1.0"}),
                    user,
                    passwd,
                    auth,
                    proxyUse,
                    updateCheck
                };
    }

    /**
     * Fills a three-column table row by row, three components per row, with glue in unused cells.
     * The rows are: proxy use; column headings; HTTP label, host, port; HTTPS label, host, port;
     * auth; user label and field; password label and field.
     */
    @Override
    protected void createGUI(
            Container hull,
            EditableProperty[] properties) {
        Container c = new Container();
        TableLayout tl = new TableLayout(3);
        tl.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        tl.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        tl.setColumnWidth(2, TableLayout.STATIC_WIDTH);
        tl.setInsets(new Insets(2, 2, 2, 2));
        // The 12-pixel bottom inset on row 0 sets the proxy-use row apart from the rest of the
        // table.
        tl.setRowInsets(0, new Insets(0, 2, 12, 2));
        c.setLayout(tl);

        // Index 8 is the proxy-use checkbox from createPropertyEditors; this local is separate
        // from the one captured in that method's listener.
        final BooleanProperty proxyUse = (BooleanProperty) properties[8];
        c.add(proxyUse.createUI());
        c.add(Box.createGlue());
        c.add(Box.createGlue());
        
        // Row labels and column headings get the same proxy-use dependency as their editors.
        // Labels 5 and 6 are handled instead by the listener below and by auth.
        proxyUse.addDisableDependent(labels[0]);
        proxyUse.addDisableDependent(labels[1]);
        proxyUse.addDisableDependent(labels[2]);
        proxyUse.addDisableDependent(labels[3]);
        proxyUse.addDisableDependent(labels[4]);
        // Does for the user and password labels what the listener in createPropertyEditors does
        // for their fields.
        proxyUse.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent e) {
                labels[5].setEnabled(auth.getBoolean() && proxyUse.getBoolean());
                labels[6].setEnabled(auth.getBoolean() && proxyUse.getBoolean());
            }
        });

        c.add(labels[2]);
        c.add(labels[3]);
        c.add(labels[4]);

        c.add(labels[0]);
        c.add(properties[0].createUI());
        c.add(properties[2].createUI());

        c.add(labels[1]);
        c.add(properties[1].createUI());
        c.add(properties[3].createUI());

        c.add(properties[7].createUI());
        c.add(Box.createGlue());
        c.add(Box.createGlue());

        c.add(labels[5]);
        c.add(properties[5].createUI());
        c.add(Box.createGlue());

        c.add(labels[6]);
        c.add(properties[6].createUI());
        c.add(Box.createGlue());

        auth.addDisableDependent(labels[5]);
        auth.addDisableDependent(labels[6]);
        

        hull.add(c, BorderLayout.NORTH);

        // Placing the HTTP version radio group at NORTH of a BorderLayout panel keeps it at its
        // preferred height, at the top of the centre area.
        Container hbox = new JPanel(new BorderLayout());
        hbox.add(properties[4].createUI(), BorderLayout.NORTH);
        hull.add(hbox, BorderLayout.CENTER);

        // Index 9 is the update-check box, which may be hidden.
        hull.add(properties[9].createUI(), BorderLayout.SOUTH);

        /* Add listeners to those components that allow the authentication
         * check box to be enabled and disables.
         */
        DocumentListener textChecker = new DocumentListener() {

            public void changedUpdate(DocumentEvent de) {
                enableAuthentication();
            }

            public void insertUpdate(DocumentEvent de) {
                enableAuthentication();
            }

            public void removeUpdate(DocumentEvent de) {
                enableAuthentication();
            }
        };

        Document document = null;
        JTextField textField = null;
        // Only editors whose component is a JTextField get the listener; editors with any other
        // component type are skipped.
        for (int i = 0; i < checkEditors.length; i++) {
            JComponent comp = checkEditors[i].getComponent();
            if (comp instanceof JTextField) {
                textField = (JTextField) comp;
                document = textField.getDocument();
                document.addDocumentListener(textChecker);
            }
        }
    }

    /** Enables the authentication check when a host and a port are filled in.
     * The DocumentListener on the text fields calls this method in its
     * handlers.
     */
    private void enableAuthentication() {

        String httphost = host.getValue();
        String httpport = port.getValue();

        String httpshost = host_https.getValue();
        String httpsport = port_https.getValue();
        
        boolean filledIn_http = false;
        boolean filledIn_https = false;
        
        // A pair counts as filled only if both host and port are non-null and non-empty; e.g. HTTP
        // host "proxy" with an empty port, plus HTTPS host "h" and port "8080", still enables
        // auth.
        if (httphost != null && httphost.length() >0 &&
                httpport != null && httpport.length() > 0) {
            filledIn_http = true;
        }

        if (httpshost != null && httpshost.length() >0 &&
                httpsport != null && httpsport.length() > 0) {
            filledIn_https = true;
        }
        
        // Either protocol is enough; emptying a field in each pair disables the authentication
        // checkbox again.
        auth.setEnabled(filledIn_http || filledIn_https);
        
        
    }
}
