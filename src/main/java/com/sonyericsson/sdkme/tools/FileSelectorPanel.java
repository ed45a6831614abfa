package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A read-only path field plus a choose button for one file type, either "jad" or "jar". The chosen
 * file is kept here and read back by the owning dialog.
 */
final class FileSelectorPanel extends JPanel {
    /** Containing dialog reference. */
    InstallDialog owner;
    /** The selected file. */
    File selectedFile;
    /** The file type. "jad" or "jar". */
    String type;
    /** The read only text field for the file path. */
    JTextField pathField;
    /** Button that triggers file chooser. */
    JButton chooseButton;

    /**
     * Create a new file selector panel.
     * @param  owner  the containing install dialog.
     * @param  type   the type of file. "jad" or "jar".
     */
    FileSelectorPanel(final InstallDialog owner, final String type) {
        this.owner = owner;
        selectedFile = null;
        this.type = type;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        pathField = new JTextField(40);
        pathField.setEditable(false);
        // The owner's explorer must already be set, since the button label is translated through
        // it here.
        chooseButton = new JButton(owner.explorer.translateResponse("guitool.install.choose"));
        chooseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    chooseFile(evt);
                }
            });
        add(pathField);
        add(Box.createHorizontalStrut(5));
        add(chooseButton);
    }

    /**
     * Choose button was pressed. Open a file chooser dialog.
     * @param  a  the action event.
     */
    private void chooseFile(final ActionEvent a) {
        JFileChooser chooser = new JFileChooser();
        // The owner passed to the filter is not kept by it; only the type string matters.
        chooser.setFileFilter(new InstallFileFilter(owner, type));
        chooser.setCurrentDirectory(owner.explorer.getStartDir());
        // Any result other than approve, such as cancel or error, leaves the earlier selection as
        // it was.
        int result = chooser.showOpenDialog(owner);
        if (result == JFileChooser.APPROVE_OPTION) {
            setFile(chooser.getSelectedFile());
        }
    }

    /**
     * Set the selected file and update the path field.
     * @param  f  the selected file, ignored if null.
     */
    private void setFile(final File f) {
        if (f == null) {
            return;
        }
        selectedFile = f;
        pathField.setText(f.getAbsolutePath());
        // The next chooser, for either file type, opens in the folder of this file. The folder is
        // also saved as a setting, so it is reused in later runs.
        owner.explorer.setStartDir(f.getParentFile());
        SdkUtil.setSetting("setting.guitool.startdir",
                           owner.explorer.getStartDir().getAbsolutePath());
        // Choosing either file enables install in the owner.
        owner.enableInstall();
    }

    /**
     * Return the selected file.
     * @return  the selected file.
     */
    public File getFile() {
        return selectedFile;
    }

    /**
     * Enable or disable the file chooser trigger button.
     * The path field is never enabled.
     *
     * @param  enabled  enabled = true.
     */
    public void setEnabled(final boolean enabled) {
        // Only the button is toggled; the path field stays as built, read-only and enabled.
        chooseButton.setEnabled(enabled);
    }
}
