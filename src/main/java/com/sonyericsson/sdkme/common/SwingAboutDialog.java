/*
 * Builds a modal Swing about box. A logo panel sits on the left; to its right are a scrollable
 * text pane loaded from a resource named in the interface strings, version and date labels from
 * BuildInfo, and a centred OK button that disposes the dialog. All captions come from
 * SdkUtil.getInterfaceStrings(), and the logo path comes from SdkUtil.getImageNames(). The whole
 * layout is built in the constructor, which neither packs nor shows the dialog.
 */
package com.sonyericsson.sdkme.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

public final class SwingAboutDialog extends JDialog {
    JButton okButton;

    public SwingAboutDialog(final JFrame parent) {
        // The final true makes the dialog modal, so input to the parent frame is blocked until the
        // dialog is disposed.
        super(parent, SdkUtil.getInterfaceStrings().getString("about.name"), true);
        setResizable(false);

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        /*
         * Create a panel for holding the about text and version information.
         */
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        // BoxLayout lines children up by their alignmentX, so every child of a vertical box gets
        // LEFT_ALIGNMENT; mixing alignments would shift panels sideways against each other.
        textPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The resource path is itself an interface string and is resolved through the system class
        // loader.
        URL aboutFile = ClassLoader.getSystemResource(
                SdkUtil.getInterfaceStrings().getString("about.inforesource"));
        JTextPane aboutTextPane = new JTextPane();
        aboutTextPane.setEditable(false);
        try {
            // If setPage throws IOException, the pane instead shows a short message naming the
            // URL, appended at the end of the document.
            aboutTextPane.setPage(aboutFile);
        } catch (IOException e) {
            try {
                aboutTextPane.getDocument().insertString(
                        aboutTextPane.getDocument().getLength(),
                        "couldn't read about file: " + aboutFile, null);
            } catch (BadLocationException f) {
                // catch a break!
                System.err.println("AboutDialog can't catch a break: " + f);
            }
        }
        JScrollPane aboutScroll = new JScrollPane(aboutTextPane);

        // The fixed preferred size keeps long about text scrolling inside the pane instead of
        // enlarging the non-resizable dialog.
        aboutScroll.setPreferredSize(new Dimension(230, 100));

        JLabel versionLabel = new JLabel(SdkUtil.getInterfaceStrings().getString("about.versionname")
                + ": " + BuildInfo.getInstance().getVersion());
        versionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel dateLabel = new JLabel(SdkUtil.getInterfaceStrings().getString("about.datename")
                + ": " + BuildInfo.getInstance().getDate());
        dateLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // build the mini GUI
        textPanel.add(aboutScroll);
        textPanel.add(versionLabel);
        textPanel.add(dateLabel);

        /*
         *  Create buttons and add actionlisteners; set disabled or enabled; add to panel.
         */
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        okButton = new JButton(SdkUtil.getInterfaceStrings().getString("about.ok"));
        okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                onOk(event);
            }
        });
        okButton.setEnabled(true);

        // Glue on both sides of the button splits the spare width evenly, which centres the button
        // in the row.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalGlue());

        innerPanel.add(textPanel);
        // The 10-pixel strut separates the text block from the button row.
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(buttonPanel);

        // Logo icon
        JPanel logoPanel = new JPanel();
        logoPanel.setLayout(new BoxLayout(logoPanel, BoxLayout.Y_AXIS));
        logoPanel.setBackground(Color.white);

        URL logoFile = ClassLoader.getSystemResource(
                SdkUtil.getImageNames().getString("about.icon"));
        ImageIcon logoIcon = new ImageIcon(logoFile);
        JLabel logoLabel = new JLabel(logoIcon);

        /*
         * Center the logo vertically inside a lowered bevel border.
         */
        logoPanel.add(Box.createVerticalGlue());
        logoPanel.add(logoLabel);
        logoPanel.add(Box.createVerticalGlue());

        logoPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        // The content pane lays out horizontally: the logo, a 10-pixel gap, then the text and
        // button column.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
        getContentPane().add(logoPanel);
        getContentPane().add(Box.createHorizontalStrut(10));
        getContentPane().add(innerPanel);
    }

    /**
     * Immediately tell the window it should close.
     */
    private final void onOk(ActionEvent event) {
        // Disposing the modal dialog releases its window and ends the blocking show call.
        dispose();
    }
}
