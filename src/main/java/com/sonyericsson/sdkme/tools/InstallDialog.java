package com.sonyericsson.sdkme.tools;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dialog for choosing a jad and a jar and sending them to the device explorer for install. It is
 * modeless, so the rest of the tool stays usable while an install runs.
 */
public final class InstallDialog extends JDialog implements StatusListener {
    /** The panel chooser widget for jads. */
    FileSelectorPanel jadPanel;
    /** The panel chooser widget for jars. */
    FileSelectorPanel jarPanel;
    /** The panel used for the CardLayout. */
    JPanel cardPanel;
    /** Install button. */
    JButton installButton;
    /** The progress bar. */
    JProgressBar progressBar;
    /** The OK button. */
    JButton okButton;
    /** The device explorer reference. */
    DeviceExplorer explorer;

    /**
     * A dialog to install a MIDlet on a device.
     * @param  parent    the parent frame for this dialog.
     * @param  explorer  device reference.
     */
    public InstallDialog(final JFrame parent, final DeviceExplorer explorer) {
        // The third argument false makes the dialog modeless.
        super(parent, explorer.translateResponse("guitool.install.name"), false);
        setResizable(false);
        this.explorer = explorer;
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        // This local jarPanel shadows the field of the same name; the field holds the
        // FileSelectorPanel and the local is only the labelled wrapper around it.
        JPanel jarPanel = new JPanel();
        jarPanel.setLayout(new BoxLayout(jarPanel, BoxLayout.Y_AXIS));
        jarPanel.setAlignmentX(0f);
        JLabel jarLabel = new JLabel(explorer.translateResponse("guitool.install.jarlabel"));
        jarLabel.setAlignmentX(0f);
      
        this.jarPanel = new FileSelectorPanel(this, "jar");
        this.jarPanel.setAlignmentX(0f);
      
        jarPanel.add(jarLabel);
        jarPanel.add(this.jarPanel);
      
        // Same shadowing as for the jar wrapper: the local is the wrapper, the field is the
        // selector.
        JPanel jadPanel = new JPanel();
        jadPanel.setLayout(new BoxLayout(jadPanel, BoxLayout.Y_AXIS));
        jadPanel.setAlignmentX(0f);
        JLabel jadLabel = new JLabel(explorer.translateResponse("guitool.install.jadlabel"));
        jadLabel.setAlignmentX(0f);
      
        this.jadPanel = new FileSelectorPanel(this, "jad");
        this.jadPanel.setAlignmentX(0f);
        jadPanel.add(jadLabel);
        jadPanel.add(this.jadPanel);

        // The card panel swaps the button row for the progress row in the same space, so the
        // dialog keeps its size when installing starts.
        cardPanel = new JPanel();
        cardPanel.setLayout(new CardLayout());
        cardPanel.setAlignmentX(0f);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setAlignmentX(0f);
        installButton = new JButton(explorer.translateResponse("guitool.install.install"));
        installButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    startInstall(evt);
                }
            });
        // Install stays disabled until a file has been chosen through one of the selectors.
        installButton.setEnabled(false);
        JButton cancelButton = new JButton(explorer.translateResponse("guitool.install.cancel"));
        cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onCancel(evt);
                }
            });
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(installButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(cancelButton);

        JPanel progressPanel = new JPanel();
        // The bar range is 0 to 100, but setProgress below ignores its value, so the bar only
        // shows text unless it is reset to 0 on error.
        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString(explorer.translateResponse("guitool.install.installing"));
        okButton = new JButton(explorer.translateResponse("guitool.install.ok"));
        okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    onOk(evt);
                }
            });
        // OK is only enabled once setResult arrives, so the user cannot close the progress view
        // before the result is in.
        okButton.setEnabled(false);
        progressPanel.add(progressBar);
        progressPanel.add(okButton);

        cardPanel.add(buttonPanel, "buttons");
        cardPanel.add(progressPanel, "progress");
        CardLayout cards = (CardLayout) cardPanel.getLayout();
        cards.show(cardPanel, "buttons");

        // The jad selector is added first so it sits above the jar selector even though the jar
        // panel is built first.
        getContentPane().add(jadPanel);
        getContentPane().add(Box.createVerticalStrut(10));
        getContentPane().add(jarPanel);
        getContentPane().add(Box.createVerticalStrut(10));
        getContentPane().add(cardPanel);
    }
  
    /**
     * Start the install process.
     * @param  event  the action event
     */
    public void startInstall(final ActionEvent event) {
        // Choosers are disabled before switching cards so the files cannot change while the
        // install runs.
        jadPanel.setEnabled(false);
        jarPanel.setEnabled(false);
        CardLayout cards = (CardLayout) cardPanel.getLayout();
        cards.show(cardPanel, "progress");
        // Either file may still be null if only one was chosen, because choosing any one file
        // enables install.
        explorer.installMidlet(jadPanel.getFile(), jarPanel.getFile());
    }

    /**
     * The cancel button was pressed.
     * @param  event  the action event.
     */
    public void onCancel(final ActionEvent event) {
        dispose();
    }

    /**
     * The OK button was pressed.
     * @param  event  the action event.
     */
    public void onOk(final ActionEvent event) {
        dispose();
    }

    /**
     * Called when a file has been selected.
     * Enables the install button.
     */
    public void enableInstall() {
        installButton.setEnabled(true);
    }

    /**
     * Called with the install result.
     * @param  element  a result element.
     */
    public void setResult(final XmlElement element) {
        // A missing code attribute counts as success, the same as "0".
        String code = element.getAttribute("code");
        if (code == null) {
            code = "0";
        }
        if (code.equals("0")) {
            progressBar.setString(explorer.translateResponse("guitool.install.done"));
        } else {
            // Only on failure is the bar reset to 0; success keeps whatever value the bar holds.
            progressBar.setValue(0);
            progressBar.setString(explorer.translateResponse("guitool.install.error"));
        }
        okButton.setEnabled(true);
        // The explorer is told of the result after the dialog has updated itself, whatever the
        // code.
        explorer.onInstallResult(element);
    }

    /**
     * State change feedback: report an error to the user.
     * @param  text  the error message.
     */
    protected void showError(final String text) {
        JOptionPane.showMessageDialog(this, text, explorer.localize("guitool.error.name"),
                                      JOptionPane.ERROR_MESSAGE);
        // After an error the dialog returns to the button view so the user can pick files and try
        // again.
        resetButtons();
    }

    /**
     * State change feedback: the text has changed.
     * @param  text  the current text.
     */
    public void setProgressText(final String text) {
        progressBar.setString(text);
    }

    /**
     * State change feedback: the progressbar is no longer needed.
     */
    public void resetButtons() {
        jadPanel.setEnabled(true);
        jarPanel.setEnabled(true);
        // Install is disabled again even though the selected files are kept, so a new file must be
        // chosen before retrying.
        installButton.setEnabled(false);
        CardLayout cards = (CardLayout) cardPanel.getLayout();
        cards.show(cardPanel, "buttons");
    }

    /*
     * Below are a couple of dummy methods that are needed to implement the
     * StatusListener interface.
     */
    /**
     * StatusListener interface requirement, dummy.
     * @return  always false.
     */
    public boolean isCancelled() {
        // Returning false means the install is never reported as cancelled through this listener.
        return false;
    }
    /**
     * StatusListener interface requirement, dummy.
     * @param  percent  the completed percentage.
     */
    public void setProgress(final int percent) { }
    /**
     * StatusListener interface requirement, dummy.
     * @param  message  the status message string.
     */
    public void setMessage(final String message) { }
}
