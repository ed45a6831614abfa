/*
 * Sets up the security preferences page and two security utilities. The constructor registers a
 * signing utility and a certificate-management utility; their actions ("sign", "meCert") each
 * start their tool on a new thread. The preference editors are a domain choice, plus a policy
 * choice when more than one policy exists. Both editors are kept in static fields so that the
 * policy editor's item listener can refresh the domain editor. createGUI must run after
 * createPropertyEditors, because it lays out the array that call returned and attaches the
 * listener to the policy editor it created.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.ChoiceProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.security.MECertToolbar;
import com.sun.kvem.security.Policy;
import com.sun.kvem.security.SEKeyTool;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SecurityExtension 
    extends SimpleExtension 
    implements ItemListener{

    private static final Debug debug =
        Debug.create(SecurityExtension.class);

    /**
     * Shared by every instance of this class; itemStateChanged rewrites this editor's item list
     * whenever the policy selection changes.
     */
    private static ChoiceProperty comboDomain = null; 
    /**
     * Stays null unless a multi-policy setup has built the policy editor; createGUI attaches the
     * listener only when it is non-null.
     */
    private static ChoiceProperty comboPolicy = null;

    /**
     * Constructor called by ExtensionModuleManager.
     */
    public SecurityExtension(ExtensionModuleManager owner) {
        super(owner); 
        addUtility(ToolkitResources.getString("SECTOOL.EXTENSION_LABEL"),
                getIcon("SignMidletIcon.png"),
                "sign");
        addUtility(ToolkitResources.getString("MECERT.EXTENSION_LABEL"),
                getIcon("ManageCertificatesIcon.png"),
                "meCert");
    }

    /**
     * Get a human-readable name for this extension
     */
    public String getName() {
        return "Security Tool Extension";
    }
  
    /**
     * Get a short label for this extension
     */
    public String getLabel() {
        return ToolkitResources.getString("SECTOOL.LABEL");
    }

    /**
     * Return the title of the tab panel for this extension;
     * return null to not use a border.
     */
    protected String getBorderTitle() {
        return ToolkitResources.getString("SECTOOL.BORDER_TITLE");
    }
    
    /**
     * Return the character represented in ToolkitResources
     * by <name>_SHORTCUT.
     */
    public int getMnemonic() {
        return ToolkitResources.getString("SECTOOL.TITLE_SHORTCUT").charAt(0);
    }

    /**
     * Get a longer description of this extension
     */
    public String getDescription() {
        return ToolkitResources.getString("SECTOOL.RUN");
    }

    /**
     * Create editors for the extension's preferences.
     * These should be set to reflect current values in preferences.
     */
    protected EditableProperty[] createPropertyEditors(Properties prefs) {
        // The initial domain list comes from the default policy, so it matches whichever policy is
        // selected first.
        comboDomain = 
            new ChoiceProperty(prefs, 
                             "",
                             "security.domain",
                             Policy.defaultPolicy().domainNames());

        // With only one policy there is nothing to choose, so the array holds just the domain
        // editor, and createGUI uses its length to decide whether to show a policy row.
        if (Policy.isSinglePolicy()){
            return new EditableProperty[] { comboDomain };
        }

        comboPolicy = 
            new ChoiceProperty(prefs,
                             "",
                             "security.policy",
                             Policy.getPolicies());

        EditableProperty[] ret = 
            new EditableProperty[] { comboDomain, comboPolicy };

        return ret;
    }

    /**
     * Called when the policy choice changes: it reloads the domain choice with the domains of the
     * newly selected policy. It is registered only on a non-null comboPolicy.
     */
    public void itemStateChanged(ItemEvent itemEvent){
        comboDomain.updateItems(
            Policy.domainNamesForPolicy(comboPolicy.getValue()));
    }

    protected void createGUI(Container parent, EditableProperty[] editors) {
        JPanel panel = new JPanel(getLayout());

        // A second editor exists only in the multi-policy case; its row is added first so the
        // policy appears above the domain.
        if (editors.length > 1){
            panel.add(new JLabel(ToolkitResources.getString("SECURITY_POLICY")));
            panel.add(editors[1].createUI());
        }

        panel.add(new JLabel(ToolkitResources.getString("SECURITY_DOMAIN")));
        panel.add(editors[0].createUI());

        parent.add(panel, BorderLayout.NORTH);

        // The listener is added after the editors' UI has been built and placed on the panel.
        if (comboPolicy != null){
            comboPolicy.addItemListener(this);
        }
    }

    /**
     * Two columns, filled one label and one editor per row: labels sit left-aligned at a fixed
     * width, and editors stretch across the remaining width.
     */
    private LayoutManager getLayout(){
        TableLayout layout = new TableLayout(2);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0, TableLayout.WEST);
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        layout.setInsets(new Insets(0,2,5,2));

        return layout;
    }

    /**
     * Launch SEKeyTool
     */
    public void sign() {
        debug.println(3,"Running the SE key tool");

        // Only failures while building the tool or starting its thread are caught here, including
        // Errors. They are logged and shown as a warning instead of being thrown.
        try {
            SEKeyTool tool = new SEKeyTool();
            new Thread(tool).start();
        } catch (Exception ex) {
            debug.exception(1,ex);
            Debug.warning(ex.toString());
        } catch (Error err) {
            debug.exception(1,err);
            Debug.warning(err.toString());
        }
    }

    /**
     * Launch MECertToolbar
     */
    public void meCert() {
        debug.println(3,"Running the Security Tool");

        // Same handling as sign(): construction or start-up failures are logged and turned into a
        // warning.
        try {
            MECertToolbar tool = new MECertToolbar();
            new Thread(tool).start();
        } catch (Exception ex) {
            debug.exception(1,ex);
            Debug.warning(ex.toString());
        } catch (Error err) {
            debug.exception(1,err);
            Debug.warning(err.toString());
        }
    }
}
