/*
 * Shows a dialog with header and parts tabs for composing a multimedia message from the console's
 * phone number, and sends it through the console's WMA client when the user presses Send. The
 * dialog listens to the table models of both tabs. Every change reruns the header check and then
 * the parts check, shows the first error above the buttons, and disables Send until the problem
 * clears. Sending runs on a separate thread: it commits pending cell edits, copies the subject,
 * application ID, addresses and file parts into a MultipartMessage, and closes the dialog only on
 * success.
 */
package com.sun.kvem.wma.mms;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.io.j2se.wma.MessagePart;
import com.sun.kvem.midp.io.j2se.wma.MultipartMessage;
import com.sun.kvem.midp.io.j2se.wma.SizeExceededException;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.wma.WMAConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public
class SendMMSDialog extends JDialog
    implements TableModelListener
{

    private static Debug debug = Debug.create(SendMMSDialog.class);

    private WMAConsole console;
    private PrintStream textOut;
    private String titleBase;

   private HeaderPanel header;
    private PartsPanel parts;

    private Action sendAction;
    private JLabel errorMessage;

    public SendMMSDialog(WMAConsole console, PrintStream textOut) {
        super(console, "");
        this.console = console;
        this.textOut = textOut;

        JTabbedPane tabPane = new JTabbedPane();
        header = new HeaderPanel();
        tabPane.add(ToolkitResources.getString("WMA_CONSOLE.HEADER"), header);

        parts = new PartsPanel();
        tabPane.add(ToolkitResources.getString("WMA_CONSOLE.PARTS"), parts);

        errorMessage = new JLabel(" ");
        errorMessage.setForeground(Color.RED);

        // Each click starts a new thread, so send(), with its file reads and the client send, does
        // not run on the thread that delivered the button event.
        sendAction = new AbstractAction(
            ToolkitResources.getString("WMA_CONSOLE.DIALOG.SEND")) {
            public void actionPerformed(ActionEvent ae) {
                new Thread(new Runnable() {
                    public void run() {
                        send();
                    }
                }).start();
            }
        };

        JButton sendButton = new JButton(sendAction);
        // The mnemonic is the first character of the localized shortcut string, which therefore
        // must not be empty.
        sendButton.setMnemonic(
            ToolkitResources.getString("WMA_CONSOLE.DIALOG.SEND_SHORTCUT").
                charAt(0)
        );

        JButton cancelButton = new JButton(ToolkitResources.getString("CANCEL"));
        cancelButton.setMnemonic(
            ToolkitResources.getString("WMA_CONSOLE.DIALOG.CANCEL_SHORTCUT").
                charAt(0)
        );
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });


        // the buttons at the bottom and the error message at the top of them
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(sendButton);
        buttonsPanel.add(cancelButton);

        Box bottomBox = new Box(BoxLayout.Y_AXIS);
        bottomBox.add(errorMessage);
        bottomBox.add(buttonsPanel);

        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        c.add(tabPane, BorderLayout.CENTER);
        c.add(bottomBox, BorderLayout.SOUTH);

        titleBase = ToolkitResources.getString("WMA_CONSOLE.DIALOG.TITLE");
        // The title reads "<phone number> - <localized title> - MMS".
        setTitle(console.getPhoneNumber()+" - "+titleBase+" - MMS");

        // Registered last, after both panels exist. Until the first table change, the Send action
        // stays enabled and nothing has been checked.
        header.addTableModelListener(this);
        parts.addTableModelListener(this);
    }

    private void send() {
        MultipartMessage message=new MultipartMessage("mms://"+console.getPhoneNumber());
       
        try {
            // stop editing all the table fields
            ChangeEvent e = new ChangeEvent(this);
            // Commits any cell still being edited in either table, so the values read below
            // include what the user just typed.
            header.stopEditting(e);
            parts.stopEditting(e);
            
            // fill up the message with the headers

            message.setSubject(header.getSubject());
            message.setApplicationID(header.getApplicationID());
            // fill in addresses
            String[][] addrs = header.getAddresses();
            // Sending is refused unless at least one non-empty address of any kind exists, and the
            // dialog then stays open for correction.
            boolean hasAddresses = false;
            int i=0;
            for (i=0; i<addrs[0].length; i++) {
                hasAddresses = true;
                message.addAddress("to", addrs[0][i]);
            }
            for (i=0; i<addrs[1].length; i++) {
                hasAddresses = true;
                message.addAddress("cc", addrs[1][i]);
            }
            for (i=0; i<addrs[2].length; i++) {
                hasAddresses = true;
                message.addAddress("bcc", addrs[2][i]);
            }
            if (!hasAddresses) {
                JOptionPane.showMessageDialog(this,
                    ToolkitResources.getString("WMA_CONSOLE.DIALOG.NO_MMS_ADDRESSES"),
                    "",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Reading parts can throw IOException for an unreadable file; it lands in the last
            // catch and is only reported to textOut.
            MessagePart[] mparts = parts.getParts();
            for (int ii=0; ii<mparts.length; ii++) {
                message.addMessagePart(mparts[ii]);
            }

            debug.println(3,
                "sending message "+message.getSubject()+" to WMAClient.");
            // send the message
            console.getWMAClient().send(message);

            textOut.println("Sent MMS with subject '"+message.getSubject()+"'.");
            // Only a successful send closes the dialog. Every failure path below returns and
            // leaves the dialog open with its contents intact.
            dispose();
        } catch (SizeExceededException see) {
            // A SizeExceededException thrown while the message is built or sent is shown with its
            // own text under the localized size-exceeded title.
            JOptionPane.showMessageDialog(this,
                see.getMessage(),
                ToolkitResources.getString("WMA_CONSOLE.SIZE_EXCEEDED"),
                JOptionPane.ERROR_MESSAGE);
            return;
        } catch (IllegalArgumentException iae) {
            JOptionPane.showMessageDialog(this,
                iae.getMessage(),
                "",
                JOptionPane.ERROR_MESSAGE);
                return;
       } catch (IOException ioe) {
            textOut.println(
                "Error sending message "+message.getSubject()+
                ": "+ioe.getMessage()
            );
            ioe.printStackTrace();
            return;
        }
    }

    /**
     * Called for any row insert, delete or update in either tab. A single space, rather than an
     * empty string, keeps the error label's height in the layout.
     */
    public void tableChanged(TableModelEvent e) {
        try {
            header.verifyValid();
            parts.verifyValid();
            errorMessage.setText(" ");
            sendAction.setEnabled(true);
        } catch (Exception ex) {
            errorMessage.setText(
                ToolkitResources.getString("ERROR")+": "+ex.getMessage()
            );
            sendAction.setEnabled(false);
        }
    }
}
