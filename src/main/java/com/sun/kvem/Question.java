package com.sun.kvem;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Dialogs the emulator window shows the user.
 */
public class Question {

    /** Shows the message in a modal dialog over the frame and waits until the user closes it. */
    public static void alertUser(JFrame frame, String message, String title) {
        // A null frame is accepted; the dialog is then placed over a default frame instead.
        JOptionPane.showMessageDialog(frame, message, title, JOptionPane.WARNING_MESSAGE);
    }
}
