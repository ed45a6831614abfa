/*
 * Preferences page with two directory pickers, one for the screen capture directory and one for
 * the chameleon skin directory, plus a zoom-in checkbox. createPropertyEditors binds each editor
 * to a preference key and returns them in a fixed order. createGUI then reads that array by
 * position, so the two methods must agree on indexes 0, 1 and 2.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.FileProperty;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GeneralExtension extends SimpleExtension {

    private static final Debug debug = Debug.create(GeneralExtension.class);
    /**
     * These static fields are shared by all instances and rebuilt on every createPropertyEditors
     * call.
     */
    private static JFileChooser fileChooser = null;
    private static FileProperty fileScreenCaptureDir = null;
    private static JFileChooser chameleonSkinFileChooser = null;
    private static FileProperty chameleonSkinDir = null;

    public GeneralExtension(ExtensionModuleManager exmm) {
        super(exmm);
    }

    @Override
    public String getName() {
        return "General Extension";
    }

    @Override
    public String getLabel() {
        return ToolkitResources.getString("GENERAL.LABEL");
    }

    @Override
    protected String getBorderTitle() {
        return ToolkitResources.getString("GENERAL.BORDER_TITLE");
    }

    @Override
    public int getMnemonic() {
        return ToolkitResources.getString("GENERAL.TITLE_SHORTCUT").charAt(0);
    }

    @Override
    public String getDescription() {
        return ToolkitResources.getString("GENERAL.DESC");
    }

    @Override
    protected EditableProperty[] createPropertyEditors(Properties preferences) {
        // The chooser opens at the saved directory; when the key is absent, getProperty returns
        // null and JFileChooser starts in the user's default directory.
        fileChooser = new JFileChooser(preferences.getProperty("general.screen.capture.dir"));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The label is empty because createGUI places its own JLabel before this editor.
        fileScreenCaptureDir = new FileProperty(preferences, "", "general.screen.capture.dir", fileChooser);

        chameleonSkinFileChooser = new JFileChooser(preferences.getProperty("chameleon.skin.dir"));
        chameleonSkinFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chameleonSkinDir = new FileProperty(preferences, "", "chameleon.skin.dir", chameleonSkinFileChooser);

        BooleanProperty enableZoomIn = new BooleanProperty(
                preferences,
                ToolkitResources.getString("GENERAL_EXT.ENABLE"),
                "general.zoomin.enable");
         
        // This order is the contract with createGUI: 0 is screen capture, 1 is skin directory, 2
        // is zoom-in.
        return new EditableProperty[] {fileScreenCaptureDir, chameleonSkinDir, enableZoomIn };
    }

    @Override
    protected void createGUI(Container contentPane, EditableProperty[] propertyEditors) {
        // The two-column layout places each label on the left and its editor on the right, one row
        // per pair.
        JPanel topPanel = new JPanel(getLayout());
        topPanel.add(new JLabel(ToolkitResources.getString("GENERAL_SCREEN_CAPTURE_DIR")));
        topPanel.add(propertyEditors[0].createUI());
        topPanel.add(new JLabel(ToolkitResources.getString("GENERAL_CHAMELEON_SKIN_DIR")));
        topPanel.add(propertyEditors[1].createUI());
        Box zoomInBox = null;

        JPanel commonPanel = new JPanel();
        commonPanel.add(topPanel);
        // The BoxLayout stacks topPanel above the zoom-in box.
        commonPanel.setLayout(new BoxLayout(commonPanel, BoxLayout.Y_AXIS));

        zoomInBox = Box.createVerticalBox();
        zoomInBox.add(propertyEditors[2].createUI());


        commonPanel.add(zoomInBox);

        zoomInBox.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("GENERAL_EXT.NAME")));

        // NORTH keeps the form at the top at its preferred height instead of stretching it.
        contentPane.add(commonPanel, BorderLayout.NORTH);

    }


    /**
     * Column 0 keeps a static width and is aligned west; column 1 takes the remaining width; each
     * cell gets insets of 0 top, 2 left, 5 bottom and 2 right.
     */
    private LayoutManager getLayout() {
        TableLayout layout = new TableLayout(2);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0, TableLayout.WEST);
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        layout.setInsets(new Insets(0, 2, 5, 2));
        return layout;
    }

}
