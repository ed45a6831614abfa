package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.ChoiceProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.NumberProperty;
import com.sun.kvem.preferences.StringProperty;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JPanel;

public class SatsaExtension extends SimpleExtension {
    private static final Debug debug = 
        Debug.create(SatsaExtension.class);


    /**
     * Indices 0 and 1 label the slot ports, 2 the card host and 3 the simulator type; createGUI()
     * adds these same label components directly, so each can be placed only once.
     */
    private static ResourceLabel[] labels = {
        new ResourceLabel("SATSA_EXT.SLOT_0_PORT"),
        new ResourceLabel("SATSA_EXT.SLOT_1_PORT"),
        new ResourceLabel("SATSA_EXT.CARD_HOST"),
        new ResourceLabel("SATSA_EXT.SIMULATOR_TYPE"),
    };

    /**
     * Constructor called by ExtensionModuleManager.
     */
    public SatsaExtension(ExtensionModuleManager owner) { 
        super(owner); 
    }

    /**
     * Get a human-readable name for this extension
     */
    public String getName() {
        return ToolkitResources.getString("SATSA_EXT.NAME"); 
    }

    /**
     * Return the title of the tab panel for this extension;
     * return null to not use a border.
     */
    protected String getBorderTitle() {
        return ToolkitResources.getString("SATSA_EXT.BORDER_TITLE"); 
    }            

    /**
     * Get a short label for this extension
     */
    public String getLabel() {  
        return ToolkitResources.getString("SATSA_EXT.LABEL");

    }

    /**
     * Return the character represented in ToolkitResources by <name>_SHORTCUT.
     */
    public int getMnemonic() {  
        return ToolkitResources.getString("SATSA_EXT.SHORTCUT").charAt(0);
    }

    /**
     * Get a longer description of this extension
     */
    public String getDescription() { 
        return ToolkitResources.getString("SATSA_EXT.DESCRIPTION");

    }

    /**
     * Create editors for the extension's preferences.
     * These should be set to reflect current values in preferences.
     */
    protected EditableProperty[] createPropertyEditors(Properties prefs) {
        String[] simulatorTypes = {"cref", "other"};

        // Editor order is fixed: validate() compares entries 0 and 1 as the two slot ports, and
        // createGUI() places each entry by index, so reordering here breaks both.
        EditableProperty[] editors = {

            new NumberProperty(prefs, labels[0].getText(),
                          "satsa.slot.0.port", 5, 1, 65535),

            new NumberProperty(prefs, labels[1].getText(),
                          "satsa.slot.1.port", 5, 1, 65535),

            new StringProperty(prefs, labels[2].getText(),
                          "satsa.card.host", 35),
            new ChoiceProperty(prefs, "", "satsa.simulator.type", simulatorTypes),

            new BooleanProperty(prefs, ToolkitResources.getString("SATSA_EXT.SIM_PRESENT"), "satsa.sim.present")



                     };
        debug.println(3, "editors : {0}", editors);
        return editors;
    }

    /**
     * Initialize this extension's GUI based on given preferences.  An 
     * ExtensionModuleManager will typically initialize several extension
     * modules and add the components to a tab panel for display at the
     * preferences dialog.
     */
    protected void createGUI(Container parent, EditableProperty[] editors) {

        JPanel panel = new JPanel();
    
        panel.setLayout(new GridBagLayout());
        GridBagConstraints flow = new GridBagConstraints();

        // Card host 
        GridBagConstraints c1 = new GridBagConstraints();
        c1.anchor = GridBagConstraints.WEST;
        c1.insets = new Insets(6,8,6,6);
        // The host row comes first (row 0) even though its editor is index 2 in the array.
        panel.add(labels[2], c1); // host 
        
        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 1;
        c2.gridy = 0;
        c2.anchor = GridBagConstraints.WEST;
        c2.insets = new Insets(6,0,6,0);
        panel.add(editors[2].createUI(), c2); // value

        // Slot 0
        GridBagConstraints c3 = new GridBagConstraints();
        c3.gridx = 0;
        c3.gridy = 1;
        c3.anchor = GridBagConstraints.WEST;
        c3.insets = new Insets(0,8,6,0);
        panel.add(labels[0], c3); 

        GridBagConstraints c4 = new GridBagConstraints();
        c4.gridx = 1;
        c4.gridy = 1;
        c4.anchor = GridBagConstraints.WEST;
        c4.insets = new Insets(0,0,6,0);
        panel.add(editors[0].createUI(), c4); 

        // Slot 1
        GridBagConstraints c5 = new GridBagConstraints();
        c5.gridx = 0;
        c5.gridy = 2;
        c5.anchor = GridBagConstraints.WEST;
        c5.insets = new Insets(0,8,6,0);
        panel.add(labels[1], c5); 

        GridBagConstraints c6 = new GridBagConstraints();
        c6.gridx = 1;
        c6.gridy = 2;
        c6.anchor = GridBagConstraints.WEST;
        c6.insets = new Insets(0,0,6,0);
        panel.add(editors[1].createUI(), c6); 

    
        //Simulator type
        GridBagConstraints c7 = new GridBagConstraints();
        c7.gridx = 0;
        c7.gridy = 3;
        c7.anchor = GridBagConstraints.WEST;
        c7.insets = new Insets(0,8,6,0);
        panel.add(labels[3], c7); 

        GridBagConstraints c8 = new GridBagConstraints();
        c8.gridx = 1;
        c8.gridy = 3;
        c8.anchor = GridBagConstraints.WEST;
        c8.insets = new Insets(0,0,6,0);
        panel.add(editors[3].createUI(), c8);

        //Is simulator present in emulator object
        GridBagConstraints c9 = new GridBagConstraints();
        c9.gridx = 0;
        c9.gridy = 4;
        // The checkbox spans the full width on its own row, below the label/editor pairs in rows 0
        // to 3.
        c9.gridwidth = 4;
        c9.anchor = GridBagConstraints.WEST;
        c9.weightx = 1;
        panel.add(editors[4].createUI(), c9);

        parent.add(panel, BorderLayout.NORTH);
    }

    /**
     * Validate user input and throw an exception if data isn't valid
     */
    protected void validate(EditableProperty[] propList) 
                                         throws DataNotValidException {
      ///Check that port is not the same for all
      if (propList.length < 2 || propList[0] == null || propList[1] == null  ) return;
      // Nothing to compare until both port editors hold a value.
      if (propList[0].getValue() == null || propList[1].getValue() == null  ) return;
    


      if (propList[0] instanceof NumberProperty
       && propList[1] instanceof NumberProperty){

        // Two equal non-empty ports are rejected; two empty values are allowed, so the check only
        // fires once both slots have a port set.
        if (propList[0].getValue().equals(propList[1].getValue())
                && !propList[0].getValue().equals("")) 
          throw new DataNotValidException(propList[0].getComponent(),
              ToolkitResources.getString("SATSA_EXT.EQUAL_PORT"));
      } else {
        // Reached only when the first two editors are not NumberProperty instances, which means
        // the editor order in createPropertyEditors no longer matches this check.
        throw new DataNotValidException(propList[0].getComponent(),
              "Please update SatsaExtension.validate()");
      }
    }
}
