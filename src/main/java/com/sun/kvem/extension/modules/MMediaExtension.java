/*
 * Adds a preferences page with multimedia switches to the toolkit's extension modules.
 * createPropertyEditors binds seven boolean checkboxes to "mm.format.*" and "mm.control.*"
 * preference keys. createGUI then splits that one array by index between two titled panels stacked
 * vertically. So the array's order and length are what decide which checkbox lands in which panel.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class MMediaExtension extends SimpleExtension  {
    public MMediaExtension(ExtensionModuleManager manager) {
	super(manager);
    }

    public String getName() {
	return "Multi Media Extension";
    }

    public String getLabel() {
	return ToolkitResources.getString( "MMAPI_EXT_LABEL");
    }

    public int getMnemonic() {
	// The mnemonic is the first character of the localized shortcut string; an empty resource
	// string would throw StringIndexOutOfBoundsException here.
	return (int)ToolkitResources.getString("MMAPI_EXT_LABEL_SHORTCUT").charAt(0);
    }

    public String getDescription() {
	return "Enables configuration of Multi Media parameters";
    }

    /**
     * The order here is a layout contract: indices 0 to 2 (formats) fill the format panel and
     * indices 3 to 6 (controls) fill the features panel, so inserting or reordering entries moves
     * checkboxes between panels.
     */
    protected EditableProperty[] createPropertyEditors(Properties prefs) {
	return new EditableProperty[] {
	    new BooleanProperty(prefs, ToolkitResources.getString("WAV_AUDIO"),
                                "mm.format.wav"),
	    new BooleanProperty(prefs, ToolkitResources.getString("MIDI"),
                                "mm.format.midi"),
	    new BooleanProperty(prefs, ToolkitResources.getString("VIDEO"),
                                "mm.format.video"),
	    new BooleanProperty(prefs, ToolkitResources.getString("AUDIO_MIXING"),
                                "mm.control.mixing"),
	    new BooleanProperty(prefs, ToolkitResources.getString("AUDIO_CAPTURE"),
                                "mm.control.capture"),
	    new BooleanProperty(prefs, ToolkitResources.getString("AUDIO_RECORD"),
                                "mm.control.record"),
	    new BooleanProperty(prefs, ToolkitResources.getString("MIDI_TONES"),
                                "mm.control.midi")
	};
    }

    /**
     * The box is added to the container only after both panels are built, so if any step throws,
     * the stack trace is printed and the page stays empty rather than half-filled.
     */
    protected void createGUI(Container container, EditableProperty[] editors) {

        try {
            Box box = Box.createVerticalBox();


            JPanel formatPanel = createFormatPanel(editors);
            box.add(formatPanel);

            box.add(Box.createVerticalStrut(16));

            JPanel featurePanel = createFeaturesPanel(editors);
            box.add(featurePanel);

            container.add(box, BorderLayout.NORTH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the editor from its backing preferences by key; if the key is absent, getProperty
     * returns null and that null is what setValue receives.
     */
    void updateValue(EditableProperty p) {
        p.setValue(p.getPreferences().getProperty(p.getKey()));
    }

    public JPanel createFormatPanel(EditableProperty[] editors) {
        JPanel formatPanel = new JPanel();
        formatPanel.setBorder( new TitledBorder(ToolkitResources.getString("MM_FORMATS_LABEL")));
        formatPanel.setLayout(new GridLayout(1,3));
        // Needs at least three editors; a shorter array throws ArrayIndexOutOfBoundsException,
        // which createGUI catches.
        for (int i = 0; i < 3; i++) {
            formatPanel.add(editors[i].createUI());
        }
        return formatPanel;
    }

    public  JPanel createFeaturesPanel(EditableProperty[] editors) {
        JPanel featurePanel = new JPanel();
        featurePanel.setBorder(new TitledBorder(ToolkitResources.getString("MM_FEATURES_LABEL")));
        featurePanel.setLayout(new GridLayout(2,2));
        // Starting at 3 skips the format editors; with the seven editors above this adds four
        // components, exactly filling the two-by-two grid.
        for (int i = 3; i < editors.length; i++) {
            featurePanel.add(editors[i].createUI());
        }
        return featurePanel;
    }

}
