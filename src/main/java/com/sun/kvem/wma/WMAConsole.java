package com.sun.kvem.wma;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.midp.io.j2se.wma.WMAMessage;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClient;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClientFactory;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;
import com.sun.kvem.wma.sms.SendSMSDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Class to implement the WMA User Interface which facilitates the sending and
 * receiving SMS and CBS messages.  This class is also responsible for
 * instantiating the WMAClient class, retrieving the phone number, and providing
 * access to the client connection.
 */

@SuppressWarnings("serial")
public class WMAConsole extends JFrame implements Runnable {
    /**
     * Shared by all consoles; message logging uses level 3 and exceptions use levels 1 and 2.
     */
    private static Debug debug = Debug.create(WMAConsole.class);

    /**
     * Specifies the number of characters to be shown in the output console.
     */
    private static final int CONSOLE_WIDTH_IN_CHARS = 60;

    /**
     * Text area to output results.
     */
    private JTextArea textArea;

    /**
     * Outputs results to the text area.
     */
    protected PrintStream textOut;

    /**
     * Shared between send CBS and send SMS operations
     */
    private SendSMSDialog sendSMSDialog;

    /**
     * Window listener used for closing the WMA console.
     *
     */
    private WindowListener windowListener;

    /**
     * Stream class to encapsulate the message output stream.
     */
    private static class ConsoleStream extends OutputStream {
        /**
         * Text area to output results.
         */
        private JTextArea jTextArea;

        private JScrollPane jScrollPane;

        /**
         * Length of bytes written.
         */
        private int length = 0;

        /**
         * Counts writes not yet flushed.
         */
        private int unflushedBytes = 0;

        /**
         * Constructs ConsoleStream and associate with text area.
         *
         * @param jTextArea specifies the JTextArea used to write output .
         * @param jScrollPane specifies the JScrollPane used to write output .
         */
        public ConsoleStream(final JTextArea    jTextArea,
                             final JScrollPane  jScrollPane) {
            this.jTextArea = jTextArea;
            this.jScrollPane = jScrollPane;
        }

        /**
         * Writes to JTextArea.
         *
         * @param b specifies byte to be written to stream.
         */
        public void write(final int b) {
            this.jTextArea.append(String.valueOf((char) b));

            // Scrolling to height minus visible height shows the bottom. With a 400-pixel area and
            // a 180-pixel view, the value is 220.
            jScrollPane.getVerticalScrollBar().setValue(
                jTextArea.getHeight() -
                jTextArea.getVisibleRect().height);
            length++;
            unflushedBytes++;
        }

        /**
         * Writes to JTextArea.
         *
         * @param buffer specifies byte array to be written to stream.
         * @param off specifies offset from which to write array.
         * @param len specifies length of bytes to be written to stream.
         */
        public void write(final byte[] buffer, final int off, final int len) {
            // The bytes are decoded with the platform default charset.
            this.jTextArea.append(new String(buffer, off, len));

            jScrollPane.getVerticalScrollBar().setValue(
                jTextArea.getHeight() -
                jTextArea.getVisibleRect().height);

            length += len;
            unflushedBytes++;
        }

        /**
         * Flush pending output.
         */
        public void flush() {
            // Scrolls again only if something was written since the last flush.
            if (unflushedBytes != 0) {
                unflushedBytes = 0;

                jScrollPane.getVerticalScrollBar().setValue(
                    jTextArea.getHeight() -
                    jTextArea.getVisibleRect().height);
            }
        }
    }


    /**
     * Text field for entering a positive integer.
     */
    public static class PositiveIntField extends JTextField {
        /**
         * Constructs a PositiveIntField of desired size.
         *
         * @param columns specifies size of text field
         */
        public PositiveIntField(int columns) {
            super(columns);
        }


        /**
         * Creates default PositiveIntDocument model.
         *
         * @return default model
         */
        protected Document createDefaultModel() {
            return new PositiveIntDocument();
        }


        /**
         * Document which only allows non-negative integers.
         *
         */
        static class PositiveIntDocument extends PlainDocument {

            /**
             * Insert string into document - verify if string is valid.
             *
             * @param offset specifies offset at which to insert string.
             * @param  str specifies string to insert.
             * @param  attr specifies attributes to be associated with inserted
             *              string.
             * @exception BadLocationException thrown when invalid offset is
             *                                 encountered.
             */
            public void insertString(int offset, String str,
                                     AttributeSet attr)
                                               throws BadLocationException {
                // A null or empty insert changes nothing.
                if (str == null || str.length() == 0) {
                    return;
                }

                char[] c = str.toCharArray();

                // An insert is all or nothing. Pasting "12a" inserts nothing, not "12".
                for (int i = 0; i < c.length; i++) {
                    if (!Character.isDigit(c[i])) {
                        return;
                    }
                }

                super.insertString(offset, str, attr);
            }
        }
    }

    /**
     * WMA client, used to send and receive messages.
     */
    private WMAClient wmaClient = null;

    /**
     * Phone number, from the WMAClient.
     */
    private String phoneNumber;

    /**
     * running flag to communicate state with other thread.
     */
    private boolean running = false;

    /**
     *  Get running flag state.
     *
     * @return running state <code>true</code> indicates we are running.
     *                       <code>false</code> indicates we are not running.
     */
    public synchronized boolean isRunning() {
        return running;
    }

    /**
     *  Set running flag.
     *
     * @param running state <code>true</code> indicates we are running.
     *                <code>false</code> indicates we are not running.
     */
    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Unregisters the client and disposes the console.
     *
     */
    public void notifyClosed() {
        // The listener is removed first because dispose() fires windowClosed, which would
        // otherwise call this method a second time.
        removeWindowListener(windowListener);
        setRunning(false);

        // Failures while detaching are ignored, so the console is always disposed.
        if (wmaClient != null) {
            try {
                wmaClient.setMessageListener(null);
                wmaClient.unregisterFromServer();
            } catch (Throwable t) {
            }
        }

        dispose();
    }

    /**
     * Run WMA client console.
     *
     */
    public void run() {
        // The UI must exist before connecting, because the message listener and later output write
        // to textOut.
        createUI();
        setRunning(true);
        connectToSwitch();
        // The title uses the phone number, so it is set only after connecting. If the connection
        // fails, the title shows "null".
        setTitle();
        setVisible(true);
        // A null client means connectToSwitch failed. The user is told, and the console is closed.
        if (wmaClient == null) {
            JOptionPane.showMessageDialog(null,
                  ToolkitResources.getString("WMA_INIT_FAILED"),
                  ToolkitResources.getString("WMA_CONSOLE.TITLE"),
                  JOptionPane.ERROR_MESSAGE);
            setVisible(false);
            notifyClosed();
        }

        this.textOut.println(ToolkitResources.format("WMA_CONSOLE.RUNNING_TEXT",
            phoneNumber));
    }

    /**
     * Returns a string of wide characters used to size the text area.
     *
     * @param length specifies number of characters that represents width
     * @return string of the given number of characters
     */
    private static String getMaxWidthString(int length) {
        // Return a string of maximum size for display
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            buf.append('m');
        }

        return buf.toString();
    }


    /**
     * Create UI components.
     *
     */
    private void createUI() {
        // Each shortcut resource must be non-empty, because its first character becomes the
        // mnemonic.
        final JButton sendSMS =
            new JButton(ToolkitResources.getString("WMA_CONSOLE.SENDSMS"));
        sendSMS.setMnemonic(
                          ToolkitResources.getString("WMA_CONSOLE.SENDSMS_SHORTCUT").
                          charAt(0));

        final JButton sendCBS =
            new JButton(ToolkitResources.getString("WMA_CONSOLE.SENDCBS"));
        sendCBS.setMnemonic(
                          ToolkitResources.getString("WMA_CONSOLE.SENDCBS_SHORTCUT").
                          charAt(0));

        final JButton exit =
            new JButton(ToolkitResources.getString("EXIT"));
        exit.setMnemonic(
                          ToolkitResources.getString("EXIT_SHORTCUT").
                          charAt(0));

        textArea = new JTextArea();
        textArea.setEditable(false);

        // Set the scroll pane containing the text area
        JScrollPane sp = new JScrollPane(textArea);

        // Create the print stream for display
        textOut = new PrintStream(new ConsoleStream(textArea, sp));


        // Create the SMS dialog for sending SMS messages.
        sendSMSDialog = new SendSMSDialog(
                              this,
                              textOut);
        sendSMSDialog.pack();
        WindowUtils.center(sendSMSDialog, null);

        final JButton clearConsole =
            new JButton(ToolkitResources.getString("WMA_CONSOLE.DIALOG.CLEAR"));
        clearConsole.setMnemonic(ToolkitResources.getString(
            "WMA_CONSOLE.DIALOG.CLEAR_SHORTCUT").charAt(0));

        // Stays null until a connection succeeds.
        phoneNumber = null;

        // Set the frame default close operation
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Clean up when the window has been closed
        windowListener = new WindowAdapter() {
                                public void windowClosed(
                                               WindowEvent e) {
                                    notifyClosed();
                                }
                            };

        // Add a window listener for close button presses
        addWindowListener(windowListener);

        // Add button listeners
        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                notifyClosed();
            }
        });

        sendSMS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendSMSButtonPressed();
            }
        });

        sendCBS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendCBSButtonPressed();
            }
        });

        clearConsole.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                textArea.setText("");
            }
        });

        // Create a panel for the entire dialog
        final JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new BorderLayout());
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(dialogPanel);

        // Create a panel for the buttons
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Add the buttons with glue
        buttonPanel.add(sendSMS);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(sendCBS);

        // Extra buttons go after CBS and before the glue, so they stay left-aligned with the
        // others.
        addMoreButtons(buttonPanel);

        buttonPanel.add(Box.createHorizontalGlue());

        // Add the button panel to the dialog panel
        dialogPanel.add(buttonPanel, BorderLayout.NORTH);

        // Create a panel for the message console
        final JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
        messagePanel.setAlignmentX(.5f);
        messagePanel.setBorder(
            BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                ToolkitResources.getString("WMA_CONSOLE.CONSOLE")));

        // Set the preferred size for the text area
        String maxTextAreaString = getMaxWidthString(CONSOLE_WIDTH_IN_CHARS);
        // Sets the width to 60 'm' characters in the area's font. If one 'm' is 8 pixels wide,
        // that is 480 pixels.
        int maxWidth = textArea.getFontMetrics(textArea.getFont()).
            stringWidth(maxTextAreaString);
        int maxHeight = 180;
        sp.setPreferredSize(new Dimension(maxWidth, maxHeight));
        messagePanel.add(sp);

        // Add the message panel to the dialog panel
        dialogPanel.add(messagePanel, BorderLayout.CENTER);

        // Create the button panel
        final JPanel bottomButtonPanel = new JPanel();
        bottomButtonPanel.setLayout(
            new BoxLayout(bottomButtonPanel, BoxLayout.X_AXIS));
        bottomButtonPanel.setBorder(
            BorderFactory.createEmptyBorder(5, 5, 5, 5));
        bottomButtonPanel.setAlignmentX(0);

        // Add the buttons
        bottomButtonPanel.add(clearConsole);
        bottomButtonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        bottomButtonPanel.add(exit);
        bottomButtonPanel.add(Box.createHorizontalGlue());

        // Add the button panel to the dialog panel
        dialogPanel.add(bottomButtonPanel, BorderLayout.SOUTH);

        // Packing before centering lets the frame be centered at its final size.
        pack();
        WindowUtils.center(this, null);
        String libImages = ToolkitDirs.LIB + "images" + File.separator;
        WindowUtils.setFrameIcon(this, libImages + "WMAConsoleIcon.png");
    }


    /**
     * Hook for subclasses to add further buttons to the top button panel.
     *
     * @param parentPanel the panel to which they will be added.
     */
    protected void addMoreButtons(JPanel parentPanel) { }

    /**
     * Set window title.
     *
     */
    private void setTitle() {
        setTitle(phoneNumber + " - " +
                           ToolkitResources.getString("WMA_CONSOLE.TITLE"));
    }


    /**
     * Creates client connection to WMA-switch.
     *
     */
    private void connectToSwitch() {

        try {
            // Any connection failure leaves wmaClient null, and run() treats that as a failed
            // start.
            wmaClient = WMAClientFactory.newWMAClient(null, 4);
            wmaClient.connect();
            phoneNumber = wmaClient.getPhoneNumber();
        } catch (Exception ex) {
            ex.printStackTrace();
            wmaClient = null;
            return;
        }

        wmaClient.setMessageListener(
                new WMAClient.MessageListenerAdapter() {
            // Each notification reads one message and dumps it to the console. Errors are logged,
            // not passed back to the client.
            public void notifyIncomingMessage(WMAClient client) {
                try {
                    WMAMessage msg = wmaClient.receive();
                    debug.println(3, "Message received...");
                    msg.dump(textOut);
                } catch (Exception e) {
                    debug.exception(2, e);
                }
            }
        });

    }

    /**
     * Launches the send SMS dialog.
     *
     */
    public void sendSMSButtonPressed() {

        // The SMS/CBS mode changes only while the dialog is hidden. If it is already open, it
        // keeps its current mode and is only raised.
        if (!sendSMSDialog.isVisible()) {
            sendSMSDialog.setSMS(true);
            sendSMSDialog.setVisible(true);
        }

        sendSMSDialog.toFront();

    }

    /**
     * Launches the send CBS dialog.
     *
     */
    public void sendCBSButtonPressed() {

        // The same dialog is reused in CBS mode. If it is already open in SMS mode, it stays in
        // SMS mode.
        if (!sendSMSDialog.isVisible()) {
            sendSMSDialog.setSMS(false);
            sendSMSDialog.setVisible(true);
        }

        sendSMSDialog.toFront();

    }

    /**
     * Gets WMA client.
     *
     * @return instance of the WMAClient.
     */
    public WMAClient getWMAClient() {
        return wmaClient;
    }

    /**
     * Returns the preferred size of the JTextArea.
     *
     * @return the preferred size of the JTextArea.
     */
    public Dimension getTextAreaPreferredSize() {
        return textArea.getPreferredSize();
    }

    /**
     * Gets phone number.
     *
     * @return  phone number of registed client
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Creates a WMAConsole application.
     *
     * @param args passed in by the command line
     */
    public static void main(String[] args) {
        try {
            newWMAConsole().run();
        } catch (Exception ex) {
            debug.exception(1, ex);
        }
    }

    /**
     * Creates the WMA 2.0 console when MMS support is present, otherwise the
     * plain console.
     *
     * @return new console instance
     */
    public static WMAConsole newWMAConsole() {
        // WMA20Console is loaded by name, so its class is needed only when MMS support is found.
        String className = isWma20()
            ? "com.sun.kvem.wma.WMA20Console"
            : "com.sun.kvem.wma.WMAConsole";
        try {
            return (WMAConsole) Class.forName(className).newInstance();
        } catch (Exception e) {
            // Any reflection failure is reported as NoClassDefFoundError.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // MMS support is detected by the presence of the multipart message class
    private static boolean isWma20() {
        try {
            // Only the class's presence matters; it is loaded and never used.
            Class.forName("com.sun.kvem.midp.io.j2se.wma.MultipartMessage");
            return true;
        } catch (ClassNotFoundException e) {
            debug.println(
                2, "No MMS protocol support.");
            return false;
        }
    }
}
