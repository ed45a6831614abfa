package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.BluetoothAddressProperty;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.ChoiceProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.NumberProperty;
import com.sun.kvem.preferences.StringProperty;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Class implementing the GUI dialog for configuring Bluetooth properties
 */
final class BluetoothExtension extends SimpleExtension {

    private static final String[] encriptChoice = { "off", "on", "force" };
    private static final String[] authChoice = { "on", "force" };

    /**
     * Labels are referenced by position in the layout methods below, so reordering this array
     * changes which text appears next to which field. Index 1 is a unit caption, and index 4
     * labels editors[3].
     */
    private static ResourceLabel[] labels = {
            new ResourceLabel("BLUETOOTH_EXT.DEVICE_DISCOVERY_TIMEOUT"),
            new ResourceLabel("BLUETOOTH_EXT.DEVICE_DISCOVERY_TIMEOUT_UNIT"),
            new ResourceLabel("BLUETOOTH_EXT.RECEIVE_MTU_MAX"),
            new ResourceLabel("BLUETOOTH_EXT.SD_TRANS_MAX"),
            new ResourceLabel("BLUETOOTH_EXT.SD_ATTR_MAX"),
            new ResourceLabel("BLUETOOTH_EXT.DEVICE_FRIENDLY_NAME"),
            new ResourceLabel("BLUETOOTH_EXT.ENCRYPTION"),
            new ResourceLabel("BLUETOOTH_EXT.AUTHORIZATION"),
            new ResourceLabel("BLUETOOTH_EXT.AUTHENTCATION"),
            new ResourceLabel("BLUETOOTH_EXT.DEVICE_NEXT_ADDRESS") };

    /**
     * Create a Bluetooth extension instance
     * 
     * @param mgr the extension manager
     */
    public BluetoothExtension(ExtensionModuleManager mgr) {
        super(mgr);
    }

    /**
     * Get the name of this extension.
     * 
     * @return name of this extension
     */
    public String getName() {
        return ToolkitResources.getString("BLUETOOTH_EXT.NAME");
    }

    /**
     * Get the label of this extension.
     * 
     * @return label of this extension
     */
    public String getLabel() {
        return ToolkitResources.getString("BLUETOOTH_EXT.LABEL");
    }

    /**
     * Get the mnemonic of this extension.
     * 
     * @return mnemonic of this extension
     */
    public int getMnemonic() {
        return ToolkitResources.getString("BLUETOOTH_EXT.SHORTCUT").charAt(0);
    }

    /**
     * Get a more verbose description of this extension.
     * 
     * @return description of this extension
     */
    public String getDescription() {
        return ToolkitResources.getString("BLUETOOTH_EXT.DESCRIPTION");
    }

    /**
     * Creates property editors for each of the properties
     * 
     * @param props the preferences to use
     * @return array of 'EditableProperty'-derived property editors
     */
    protected EditableProperty[] createPropertyEditors(Properties props) {

        // The layout and dependency code use fixed indexes into this array: 0-3 numeric, 4 enable,
        // 5 discovery enable, 6 friendly name, 7-9 security choices, 10 next address. Insert new
        // entries only at the end. The third argument of each NumberProperty is passed as 10 in
        // every case, followed by what appear to be the lower and upper bounds, for example 48 to
        // Integer.MAX_VALUE for the receive MTU.
        EditableProperty[] editors = {
                new NumberProperty(props, labels[0].getText(),
                        "bluetooth.device.discovery.timeout", 10, 0,
                        Integer.MAX_VALUE),
                new NumberProperty(props, labels[2].getText(),
                        "bluetooth.l2cap.receiveMTU.max", 10, 48,
                        Integer.MAX_VALUE),
                new NumberProperty(props, labels[3].getText(),
                        "bluetooth.sd.trans.max", 10, 1, Integer.MAX_VALUE),
                new NumberProperty(props, "",
                        "bluetooth.sd.attr.retrievable.max", 10, 1,
                        Integer.MAX_VALUE),
                new BooleanProperty(props,
                        ToolkitResources.getString("BLUETOOTH_EXT.BLUETOOTH_ENABLE"),
                        "bluetooth.enable"),
                new BooleanProperty(
                        props,
                        ToolkitResources.getString("BLUETOOTH_EXT.DEVICE_DISCOVERY_ENABLE"),
                        "bluetooth.device.discovery.enable"),
                new StringProperty(props, labels[5].getText(),
                        "bluetooth.device.friendlyName"),
                new ChoiceProperty(props, "",
                        "bluetooth.device.encryption", encriptChoice),
                new ChoiceProperty(props, "",
                        "bluetooth.device.authorization", authChoice),
                new ChoiceProperty(props, "",
                        "bluetooth.device.authentication", authChoice),
                new BluetoothAddressProperty(props, labels[9].getText(),
                        "bluetooth.device.next.address") };
        return editors;
    }

    /**
     * Create the GUI for this category
     * 
     * @param container the container to place this GUI in
     * @param editors the property editors to include in this GUI
     */
    protected void createGUI(Container container, EditableProperty[] editors) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // This must run before any UI is built, so that the enable checkbox controls every field
        // created below.
        setDisableDependent(editors);

        JTabbedPane tab = new JTabbedPane();
        tab.add(ToolkitResources.getString("BLUETOOTH_EXT.INTERNAL_PROPERTIES"),
                createInternalPropertiesGUI(editors));
        tab.add(ToolkitResources.getString("BLUETOOTH_EXT.SYSTEM_PROPERTIES"),
                createSystemPropertiesGUI(editors));
        tab.add(ToolkitResources.getString("BLUETOOTH_EXT.BCC_PROPERTIES"),
                createBCCPropertiesGUI(editors));
        panel.add(tab);

        container.add(panel, BorderLayout.NORTH);
    }

    /**
     * Create the GUI for this category
     * 
     * @param editors the property editors to include in this GUI
     * @return the Container with a panel whose layout is a TableLayout
     * @see com.sun.kvem.util.TableLayout
     */
    private Container createInternalPropertiesGUI(EditableProperty[] editors) {

        JPanel panel = new JPanel();
        Component glue = Box.createGlue();
        // The three columns are label, editor and unit caption. Row 0 fills all three. The
        // next-address row then leaves its third cell to the glue.
        TableLayout layout = new TableLayout(3);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0, TableLayout.EAST);
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        layout.setColumnWidth(2, TableLayout.STATIC_WIDTH);
        layout.setInsets(new Insets(0, 2, 0, 2));
        layout.setRowInsets(0, new Insets(0, 2, 12, 2));
        layout.setRowInsets(1, new Insets(0, 2, 12, 2));
        layout.setRowInsets(2, new Insets(0, 2, 12, 2));
        panel.setLayout(layout);
        panel.add(labels[0]);
        panel.add(editors[0].createUI());
        panel.add(labels[1]);

        // No unit caption follows, so the glue added next occupies the third column of this row.
        panel.add(labels[9]);
        panel.add(editors[10].createUI());

        panel.add(glue);

        return panel;
    }

    /**
     * Create the GUI for this category
     * 
     * @param editors the property editors to include in this GUI
     * @return the Container with a panel whose layout is a TableLayout
     * @see com.sun.kvem.util.TableLayout
     */
    private Container createSystemPropertiesGUI(EditableProperty[] editors) {

        JPanel panel = new JPanel();
        TableLayout layout = new TableLayout(2);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0, TableLayout.EAST);
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        layout.setInsets(new Insets(0, 2, 0, 2));
        layout.setRowInsets(0, new Insets(0, 2, 12, 2));
        layout.setRowInsets(1, new Insets(0, 2, 12, 2));
        layout.setRowInsets(2, new Insets(0, 2, 12, 2));
        panel.setLayout(layout);
        panel.add(labels[2]);
        panel.add(editors[1].createUI());
        panel.add(labels[3]);
        panel.add(editors[2].createUI());
        panel.add(labels[4]);
        panel.add(editors[3].createUI());

        return panel;
    }

    /**
     * Create the GUI for this category
     * 
     * @param editors the property editors to include in this GUI
     * @return the Container with a panel whose layout is a TableLayout
     * @see com.sun.kvem.util.TableLayout
     */
    private Container createBCCPropertiesGUI(EditableProperty[] editors) {

        JPanel panel = new JPanel();
        TableLayout layout = new TableLayout(2);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0, TableLayout.EAST);
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        layout.setInsets(new Insets(0, 2, 12, 2));
        layout.setRowInsets(0, new Insets(0, 2, 0, 2));
        layout.setRowInsets(1, new Insets(0, 2, 0, 2));

        panel.setLayout(layout);

        // The two checkboxes carry their own text, so blank labels fill the label column to keep
        // the rows in two-column alignment.
        panel.add(new JLabel(""));
        panel.add(editors[4].createUI());
        panel.add(new JLabel(""));
        panel.add(editors[5].createUI());

        panel.add(labels[5]);
        panel.add(editors[6].createUI());
        panel.add(labels[6]);
        panel.add(editors[7].createUI());
        panel.add(labels[7]);
        panel.add(editors[8].createUI());
        panel.add(labels[8]);
        panel.add(editors[9].createUI());

        return panel;
    }

    /**
     * Add disable dependents to the property in this category
     * 
     * @param editors the property editors to set disable dependents
     */
    private void setDisableDependent(EditableProperty[] editors) {
        // Editors[4] is the "bluetooth.enable" checkbox. It controls every editor except itself
        // and the next-address field (index 10).
        for (int i = 0; i <= 3; ++i)
            ((BooleanProperty) editors[4]).addDisableDependent(editors[i]);
        for (int i = 5; i <= 9; ++i)
            ((BooleanProperty) editors[4]).addDisableDependent(editors[i]);
        // Label 9, for the next address, stays enabled regardless of the checkbox.
        for (int i = 0; i <= 8; ++i)
            ((BooleanProperty) editors[4]).addDisableDependent(labels[i]);
    }
}
