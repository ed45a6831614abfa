/*
 * Supplies the location-provider criteria page of the preferences and a utility entry that opens
 * the landmark manager. createPropertyEditors builds eight editors bound to lapi.* keys in the
 * given Properties. createGUI then lays them out one row each, pairing editor i with the entries
 * at positions 2i and 2i+1 of the shared labels table.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.location.ui.lmsmanager.LMManager;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.ChoiceProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.NumberProperty;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Extension module for the LocationProvider API
 */
public class LocationExtension extends SimpleExtension {
    final private static Debug debug = Debug.create(LocationExtension.class);
    
    /**
     * Choice texts for the power-consumption editor, in the order the ChoiceProperty receives
     * them; all are read from toolkit resources once, when the class loads.
     */
    private static String[] powerOptions = {
        ToolkitResources.getString("LOCATION_EXT.POWER_OPTION_NONE"),
        ToolkitResources.getString("LOCATION_EXT.POWER_OPTION_LOW"), 
        ToolkitResources.getString("LOCATION_EXT.POWER_OPTION_MEDIUM"), 
        ToolkitResources.getString("LOCATION_EXT.POWER_OPTION_HIGH")    
    };

    /**
     * Left labels and unit labels used by createGUI, stored in pairs: entry 2i is the left label
     * and entry 2i+1 the unit label for editor i. Entries 8, 10, 12 and 14 are null because the
     * checkbox rows carry their own text; createGUI puts an empty box in that column instead. The
     * table needs twice as many entries as createPropertyEditors returns editors, 16 for the
     * current 8.
     */
    private static ResourceLabel[] labels = {
        new ResourceLabel("LOCATION_EXT.HORIZONTAL_ACCURACY"), // 0
        new ResourceLabel("LOCATION_EXT.HORIZONTAL_ACCURACY_UNIT"), // 1
        new ResourceLabel("LOCATION_EXT.VERTICAL_ACCURACY"), // 2
        new ResourceLabel("LOCATION_EXT.VERTICAL_ACCURACY_UNIT"), // 3
        new ResourceLabel("LOCATION_EXT.RESPONSE_TIME"), // 4
        new ResourceLabel("LOCATION_EXT.RESPONSE_TIME_UNIT"), // 5
        new ResourceLabel("LOCATION_EXT.POWER_CONSUMPTION"), // 6
        new ResourceLabel("LOCATION_EXT.EMPTY_UNIT"), // 7 power consumption unit label 
        null, // 8
        new ResourceLabel("LOCATION_EXT.EMPTY_UNIT"), // 9 cost allowed unit label
        null, // 10
        new ResourceLabel("LOCATION_EXT.EMPTY_UNIT"), // 11 speed required unit label
        null, // 12
        new ResourceLabel("LOCATION_EXT.EMPTY_UNIT"), // 13 altitude required unit label
        null, // 14
        new ResourceLabel("LOCATION_EXT.EMPTY_UNIT")  // 15 address info required unit label
    };
    
    public LocationExtension(ExtensionModuleManager emm) {
        super(emm);
        String label = ToolkitResources.getString("LOCATION_EXT.EXTENSION_LABEL");
        // The string passed here matches the name of the method openLandmarkManager below, so the
        // two must be kept in step.
        addUtility(label, getIcon("ManageLandmarkLocationsIcon.png"), "openLandmarkManager");
    }

    public String getName() { 
        return ToolkitResources.getString("LOCATION_EXT.NAME");
    }
    
    protected String getBorderTitle() { 
        return ToolkitResources.getString("LOCATION_EXT.BORDER_TITLE");
    }
    
    public String getLabel() { 
        return ToolkitResources.getString("LOCATION_EXT.LABEL");
    }
    
    public int getMnemonic() { 
        // Only the first character of the resource string is used as the mnemonic.
        return ToolkitResources.getString("LOCATION_EXT.SHORTCUT").charAt(0);
    }
    
    public String getDescription() { 
        return ToolkitResources.getString("LOCATION_EXT.DESCRIPTION");
    }
    
    protected EditableProperty[] createPropertyEditors(Properties properties) {
        // The order of this array fixes the row order in createGUI and must match the labels
        // table. The three numeric fields take labels 0, 2 and 4 and the power choice takes 6. The
        // four checkboxes take 8 to 14, whose left labels are null.
        return new EditableProperty[] {
            // Horizontal accuracy (meters)
            new NumberProperty(properties, labels[0].getText(), "lapi.horizontalAccuracy", 5, 0, Integer.MAX_VALUE),
            
            // Vertical accuracy (meters)
            new NumberProperty(properties, labels[2].getText(), "lapi.verticalAccuracy", 5, 0, Integer.MAX_VALUE),
            
            // Response Time 
            new NumberProperty(properties, labels[4].getText(), "lapi.responseTime", 6, 0, Integer.MAX_VALUE),
            
            // Power Consumption
            new ChoiceProperty(properties, ToolkitResources.getString("LOCATION_EXT.POWER_CONSUMPTION"), "lapi.powerConsumption", powerOptions),
            
            // Cost Allowed checkbox
            new BooleanProperty(properties, ToolkitResources.getString("LOCATION_EXT.COST_ALLOWED"), "lapi.costAllowed"),
            
            // Speed required 
            new BooleanProperty(properties, ToolkitResources.getString("LOCATION_EXT.SPEED_REQUIRED"), "lapi.speedRequired"),
            
            // Altitude required
            new BooleanProperty(properties, ToolkitResources.getString("LOCATION_EXT.ALTITUDE_REQUIRED"), "lapi.altitudeRequired"),
            
            // AddressInfo required 
            new BooleanProperty(properties, ToolkitResources.getString("LOCATION_EXT.ADDRESS_INFO_REQUIRED"), "lapi.addressInfoRequired"),
        };

    }
    
    protected void createGUI(Container contPane, EditableProperty[] editors) {
        // Holds location panel
        JPanel panel = new JPanel();
        // Lays the criteria container out horizontally inside a titled border.
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("LOCATION_EXT.PROVIDER_CRITERIA")));
        // Holds location criteria of different units
        Container criteria = new Container();

        // Three columns: the left label, the editor's own component and its unit label. Column 1
        // is the only one set to variable width, so the editors take up any extra space.
        TableLayout tableLayout = new TableLayout(3);

        tableLayout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        tableLayout.setColumnAlignment(0, TableLayout.WEST);
        tableLayout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        tableLayout.setColumnWidth(2, TableLayout.STATIC_WIDTH);        
        tableLayout.setInsets(new Insets(0, 2, 5, 2));
        criteria.setLayout(tableLayout);
        
        Component right1;
        Component right2;

        right1 = null;
        right2 = null;
        
        // Walk through the properties / editors and move their
        // respective components into place in the GUI representation
        EditableProperty prop;
        
        // Each pass adds exactly three components, one per column, so every editor lands on its
        // own row. A null label is replaced by an empty horizontal box rather than skipped, which
        // keeps later components from shifting into the wrong column. For i = 4, the cost-allowed
        // checkbox, column 0 gets a box for the null labels[8] and column 2 gets labels[9].
        for (int i = 0; i < editors.length; i++) {
            // Column 0
            {
                Component w = labels[i * 2];

                if (w != null) {
                    criteria.add(w);
                } else {
                    criteria.add(Box.createHorizontalBox());
                }
            }

            // Column 1
            prop = editors[i];
            criteria.add(prop.createUI());

            // Column 2
            {
                ResourceLabel w = labels[i * 2 + 1];

                if (w != null) {
                    criteria.add(w);
                } else {
                    criteria.add(Box.createHorizontalBox());
                }
            }
        }

        // Initialize the value of the first property
        editors[0].setValue("0");

        panel.add(criteria);
        
        // The NORTH constraint only has meaning if contPane uses a BorderLayout.
        contPane.add(panel, BorderLayout.NORTH);
    }
    
    /**
     * Opens the Landmark Manager
     */
    public void openLandmarkManager() {
        // A new JFrame serves as owner for the landmark manager so it can carry the tool's icon,
        // which is loaded from the images directory under ToolkitDirs.LIB.
        Frame f = new JFrame();
        f.setIconImage(new ImageIcon(ToolkitDirs.LIB + "/images/ManageLandmarkLocationsIcon.png").getImage());
        LMManager.open(f);
    }
}
