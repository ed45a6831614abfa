package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.StringProperty;
import com.sun.kvem.sip.ui.SIPServer;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Controller for the SIP emulator
 */
public class SIPExtension extends SimpleExtension {

    /** The debugging interface */
    private static final Debug debug = Debug.create(SIPExtension.class);
    
    /** SIP properties pane fields */
    private static ResourceLabel[] labels = new ResourceLabel[]{
        new ResourceLabel("SIP.DISPLAY_NAME_LABEL"),
        new ResourceLabel("SIP.ADDRESS_LABEL")
    };

    /**
     * Constructor
     */
    public SIPExtension(ExtensionModuleManager manager) {
        super(manager);
        //check to see existince of the server executable
        if (getExistingScript() != null) {
            addUtility(ToolkitResources.getString("SIP.SERVER_UTIL_NAME"),
                getIcon("StartSIPServerIcon.png"),
                "openSIPServer",
                ToolkitResources.getString("SIP.SERVER_UTIL_SHORTCUT"));
        }
    }

    /**
     * Returns the name of SIPExtension.
     * @return the name of SIPExtension.
     */
    public String getName() {
        return ToolkitResources.getString("SIP.NAME");
    }

    /**
     * Returns the name of SIPExtension for the border title.
     * @return the name of SIPExtension.
     */
    protected String getBorderTitle() {
        return ToolkitResources.getString("SIP.BORDER_TITLE");
    }

    @Override
    public String getLabel() {
        return ToolkitResources.getString("SIP.NAME");
    }

    @Override
    public int getMnemonic() {
        // The mnemonic is the first character of the utility shortcut resource; an empty string
        // throws here.
        return ToolkitResources.getString("SIP.SERVER_UTIL_SHORTCUT").charAt(0);
    }    

    @Override
    public String getDescription() {
        return ToolkitResources.getString("SIP.SERVER_DESCRIPTION");
    }
        
    @Override
    protected EditableProperty[] createPropertyEditors(Properties properties) {
        return new EditableProperty[] {
            new StringProperty(properties, labels[0].getText(),
                "sip.display.name"),
            new StringProperty(properties, labels[1].getText(),
                "sip.address")
        };
    }
    
    @Override
    protected void createGUI(Container hull, EditableProperty[] properties) {
        //create the content
        TableLayout tl = new TableLayout(2);
        tl.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        // Column 0 holds the labels and does not grow; column 1 holds the editors and takes the
        // extra width.
        tl.setColumnAlignment(0, TableLayout.WEST);
        tl.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        tl.setInsets(new Insets(0, 2, 5, 2));

        JPanel idenPanel = new JPanel();
        idenPanel.setLayout(new BoxLayout(idenPanel, BoxLayout.X_AXIS));
        idenPanel.setBorder(BorderFactory.createTitledBorder(
            ToolkitResources.getString("SIP.IDENTITY_BORDER_LABEL")));

        Container idenContainer = new Container();
        idenContainer.setLayout(tl);
        // Labels and editors alternate so each row holds one label and the editor built for it, in
        // createPropertyEditors order.
        idenContainer.add(labels[0]);
        idenContainer.add(properties[0].createUI());
        idenContainer.add(labels[1]);
        idenContainer.add(properties[1].createUI());
        idenPanel.add(idenContainer);

        hull.add(idenPanel, BorderLayout.NORTH);

    }

    /**
     * Calls a startup routine for siptool.
     */
    public void openSIPServer() {
        // Starts the SIP server in this process through its main entry point with the "-start"
        // argument.
        SIPServer.main(new String[]{"-start"});
    }

    /**
     * Returns the location of the siptool script if it exists, null if it
     * does not.
     *
     * @return The location of the siptool script.
     */
    private String getExistingScript() {
        //for UNIX OS
        String path = ToolkitDirs.BIN + SCRIPT_NAME;
        
        // The plain name is tried first, then the same name with ".exe"; null means neither file
        // exists.
        if (new File(path).exists()) {
            return path;
        }
        
        //for Windows OS
        path = ToolkitDirs.BIN + SCRIPT_NAME + ".exe";
        if (new File(path).exists()) {
            return path;
        }
        return null;
    }
    
    /** The SIP tool script name */
    private static final String SCRIPT_NAME = "siptool";
}
