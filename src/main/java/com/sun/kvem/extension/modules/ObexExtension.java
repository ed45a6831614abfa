/*
 * Adds a preferences page for OBEX over IrDA with two numeric settings, the maximum packet length
 * and the discovery timeout. createPropertyEditors binds them to "irdaobex.*" keys, and createGUI
 * lays each out on its own row: a label, the editor and a unit label.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.NumberProperty;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.util.Properties;

public class ObexExtension extends SimpleExtension  {
    public ObexExtension(ExtensionModuleManager manager) {
	super(manager);
    }

    public String getName() {
	return ToolkitResources.getString( "OBEX_IRDA_NAME");
    }

    public String getLabel() {
	return ToolkitResources.getString( "OBEX_IRDA_LABEL");
    }

    public int getMnemonic() {
	return (int)ToolkitResources.getString("OBEX_IRDA_LABEL_SHORTCUT").charAt(0);
    }

    public String getDescription() {
	return ToolkitResources.getString("OBEX_IRDA_DESCRIPTION");
    }

    /**
     * The editor labels are left empty because createGUI places its own ResourceLabel captions
     * beside each editor; index 0 must stay the packet length and index 1 the timeout to match
     * those captions.
     */
    protected EditableProperty[] createPropertyEditors(Properties pref) {
	return new EditableProperty[] {
            new NumberProperty(pref, "", "irdaobex.packetLength", 8, 64, Integer.MAX_VALUE),
            new NumberProperty(pref, "", "irdaobex.discoveryTimeout", 8, 0, Integer.MAX_VALUE),
        };
    }

    protected void createGUI(Container container, EditableProperty[] editors) {
        Container contents = new Container();

        // The three columns are caption (fixed width, right-aligned), editor (stretches with the
        // page) and unit (fixed width); components fill the table row by row, three per row, so
        // the add order below matters.
        TableLayout layout = new TableLayout(3);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0, TableLayout.EAST);
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        layout.setColumnWidth(2, TableLayout.STATIC_WIDTH);
	layout.setInsets(new Insets(0, 2, 0, 2));
	// Both rows get 12 pixels of bottom inset, which puts space between the two rows and below the
	// last one.
	layout.setRowInsets(0, new Insets(0, 2, 12, 2));
	layout.setRowInsets(1, new Insets(0, 2, 12, 2));
        contents.setLayout( layout);

        ResourceLabel maxL = new ResourceLabel("OBEX_IRDA_MAX_PACKET_LENGTH");
        contents.add( maxL);
        contents.add( editors[0].createUI());
        contents.add( new ResourceLabel("OBEX_IRDA_PACKET_LENGTH_UNIT"));
        ResourceLabel discL = new ResourceLabel("OBEX_IRDA_DISCOVERY_TIMEOUT");
        contents.add( discL);
        contents.add( editors[1].createUI());
        contents.add( new ResourceLabel("OBEX_IRDA_DISCOVERY_TIMEOUT_UNIT"));

        // Placed at NORTH so the rows keep their preferred height at the top instead of stretching
        // to fill the page.
        container.add( contents, BorderLayout.NORTH);
    }
}
