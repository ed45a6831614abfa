/*
 * Preferences page for choosing the microedition.locale preference from a fixed list of locale
 * tags. It also adds a utility entry that opens the MIA manager dialog by method name. createGUI
 * pairs labels and property editors by index in a two-column form, so the two arrays have to stay
 * aligned.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.global.ui.MIAManagerDialog;
import com.sun.kvem.preferences.EditableLocaleChoiceProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class MIAExtension extends SimpleExtension {

    /**
     * Language-region tags offered by the locale chooser; the stored preference value comes from
     * this list.
     */
    private final static String[] locales = {"cs-CZ", "en-US",
        "he-IL", "ja-JP", "sk-SK",
        "zh-CN"
    };
    private static final Debug debug = Debug.create(MIAExtension.class);
    /**
     * The label at each index sits beside the editor at the same index in createGUI, so there is
     * one entry per editor.
     */
    private static ResourceLabel[] labels = {
        new ResourceLabel("MIA.LOCALE")
    };

    public MIAExtension(ExtensionModuleManager exmm) {
        super(exmm);
        // "openMIAManager" names the method below as text, so the two must keep matching.
        addUtility(ToolkitResources.getString("MIA.EXTENSION_LABEL"), getIcon("i18ResourcesManagerIcon.png"), "openMIAManager");
    }

    @Override
    public String getName() {
        return ToolkitResources.getString("MIA.NAME");
    }

    @Override
    protected String getBorderTitle() {
        return ToolkitResources.getString("MIA.BORDER_TITLE");
    }

    @Override
    public String getLabel() {
        return ToolkitResources.getString("MIA.LABEL");
    }

    @Override
    public int getMnemonic() {
        return ToolkitResources.getString("MIA.SHORTCUT").charAt(0);
    }

    @Override
    public String getDescription() {
        return ToolkitResources.getString("MIA.DESCRIPTION");
    }

    @Override
    protected EditableProperty[] createPropertyEditors(Properties preferences) {
        EditableProperty prop = new EditableLocaleChoiceProperty(
                preferences,
                labels[0].getText(),
                "microedition.locale",
                locales);
        // One editor only, matching the single entry in labels.
        return new EditableProperty[] {prop};
    }

    @Override
    protected void createGUI(Container contentPane, EditableProperty[] propertyEditors) {

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        Container formContainer = new Container();
        TableLayout layout = new TableLayout(2);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0, TableLayout.WEST);
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        layout.setInsets(new Insets(0, 2, 5, 2));
        formContainer.setLayout(layout);
        // If there were more editors than labels, labels[index] would throw
        // ArrayIndexOutOfBoundsException.
        for (int index = 0; index < propertyEditors.length; index++) {
            formContainer.add(labels[index]);
            formContainer.add(propertyEditors[index].createUI());
        }
        panel.add(formContainer);
        contentPane.add(panel, BorderLayout.NORTH);
    }

    public void openMIAManager() {
        // This new JFrame is never shown here; it only serves as the dialog's owner and carries
        // the icon.
        Frame frame = new JFrame();
        frame.setIconImage((new ImageIcon(ToolkitDirs.LIB + "/images/i18ResourcesManagerIcon.png")).getImage());
        new MIAManagerDialog(frame).setVisible(true);
    }
}
