/*
 * A modal dialog for editing a payment update file, kept to one open copy through a static
 * instance. startEditDialog creates the dialog and calls initialize. initialize loads the file, or
 * starts empty if the file does not exist, and gives the superclass editor a copy of its
 * properties. On OK the edited data is validated and replaces the file's contents. The file is
 * then saved and handed to the payment key tool. Cancel, a successful OK, or closing the window
 * clears the instance so the next call opens a new dialog.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.security.PaymentKeyTool;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Payment Update file GUI to change the content of a payment Update file
 */
public class UpdateFileEditDialog  extends PaymentEditDialog {
  /**
   * Non-null while a dialog is open, so repeated startEditDialog calls do nothing.
   */
  private static UpdateFileEditDialog instance = null;
  /**
   * Field initializers run before the constructor body, so both buttons already exist when the
   * listener compares event sources against them.
   */
  private JButton okButton = createButton(ToolkitResources.getString(
    "PAYMENT_SETTINGS.UPDATE.OK"), ToolkitResources.getString(
                                         "PAYMENT_SETTINGS.UPDATE.OK_SHORTCUT"),
                                          ToolkitResources.getString(
    "PAYMENT_SETTINGS.UPDATE.OK_TOOLTIP"));
  private JButton cancelButton = createButton(ToolkitResources.getString(
    "PAYMENT_SETTINGS.UPDATE.CANCEL"), ToolkitResources.getString(
                                                   "PAYMENT_SETTINGS.UPDATE.CANCEL_SHORTCUT"),
                                                    ToolkitResources.getString(
    "PAYMENT_SETTINGS.UPDATE.CANCEL_TOOLTIP"));
  private PropertiesFile propsFile;
  private File updateFile;

  ///Dialog for the GUI
  private JDialog dialog = null;
  private WindowListener windowListener;

  private UpdateFileEditDialog() {
    dialog = new JDialog();

    // DISPOSE_ON_CLOSE disposes the window when it is closed, which fires windowClosed and clears
    // the instance.
    windowListener = new WindowAdapter() {
          public void windowClosed(WindowEvent e) {
            instance = null;
          }
        };

    dialog.addWindowListener(windowListener);

    ActionListener buttonListener = new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Any other source, in practice Cancel, skips straight to hiding the dialog.
            if (e.getSource() == okButton) {
              try {
                validateUserData();
              } catch (DataNotValidException ex) {
                JOptionPane.showMessageDialog(null,
                                              ex.getMessage(),
                                              ToolkitResources.getString(
                  "ERROR"), JOptionPane.ERROR_MESSAGE);
                // The dialog stays open with focus on the invalid field.
                ex.getComponent().requestFocus();
                return;
              }

              // The stored properties are cleared first, so keys removed in the editor are not
              // written back.
              propsFile.getProperties().clear();
              propsFile.setPropertiesList(properties);

              try {
                propsFile.saveAs(updateFile);

                // The key tool is run on the file only after the save succeeds, and a failure
                // from either step is reported while the dialog stays open.
                new PaymentKeyTool(updateFile);
              } catch (Exception ioe) {
                ioe.printStackTrace();
                JOptionPane.showMessageDialog(null,
                                              ioe.toString(),
                                              ToolkitResources.getString(
                  "ERROR"), JOptionPane.ERROR_MESSAGE);
                return;
              }
            }

            // Hiding does not fire windowClosed, so the instance is cleared here directly.
            dialog.setVisible(false);
            instance = null;
          }
        };

    okButton.addActionListener(buttonListener);
    cancelButton.addActionListener(buttonListener);

    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    panel.add(okButton);
    panel.add(cancelButton);
    okButton.setEnabled(true);
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().setBounds(5, 5, 5, 5);
    dialog.getContentPane().add(this, BorderLayout.CENTER);
    dialog.getContentPane().add(panel, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okButton);
    dialog.pack();
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setTitle(ToolkitResources.getString(
      "PAYMENT_SETTINGS.UPDATE.TITLE"));
    // Because the dialog is modal, setVisible(true) in initialize blocks until the dialog is
    // hidden.
    dialog.setModal(true);
    WindowUtils.center(dialog, null);
  }

  public static void startEditDialog(File file) {
    if (instance == null) {
      instance = new UpdateFileEditDialog();

      instance.initialize(file);
    }
  }

  public void initialize(File file) {
    updateFile = file;

    try {
      propsFile = (file.exists()
                   ? new PropertiesFile(file)
                   : new PropertiesFile());

      // A clone is edited, so propsFile stays unchanged until OK copies the edits back.
      super.initialize(dialog,
                       (Properties)propsFile.getProperties().clone());

      dialog.setVisible(true);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      // If loading fails the dialog is never shown, and the instance is cleared so a later call
      // can try again.
      instance = null;
    }
  }

  ///Create button for the frame
  private static JButton createButton(String label, String shortcut,
                                      String tooltip) {
    JButton btn = new JButton(label);

    // The mnemonic is the shortcut's first character; a null or empty shortcut leaves the button
    // without one.
    if ((shortcut != null) && (shortcut.length() > 0)) {
      btn.setMnemonic(shortcut.charAt(0));
    }

    btn.setToolTipText(tooltip);

    return btn;
  }
}
