/*
 * Drives real WMA consoles through Swing to check SMS and MMS sending end to end. Each test makes
 * consoles with newWMAConsole and calls run. It then walks the component tree with find to reach
 * dialogs and widgets, and presses buttons on the event thread through invokeAndWait or
 * invokeLater. Results are read back from each console's first text area. Delivery and dialog work
 * happen off the test thread, so waits poll with Thread.sleep. Consoles are closed with
 * notifyClosed, mostly in a finally block, so windows don't outlive a failed assertion.
 */
package com.sun.kvem.wma;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.wma.sms.SendSMSDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Several wait loops below have no iteration cap, so this class-wide limit is what ends a stuck
 * test; running each test in a separate thread lets the timeout stop it while it sleeps.
 */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class WMAConsoleTest {

    /**
     * Depth-first search that adds c before its descendants, so matches come in tree order and
     * index 0 is the first one met from the root. The caller passes in the list and gets the same
     * list back, which lets several roots be searched into one list.
     */
    public static <T> List<T> find(Component c, Class<T> type, List<T> found) {
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                find(child, type, found);
            }
        }
        return found;
    }

    static String text(WMAConsole console) {
        // Takes the console's first text area in tree order as its log; get(0) throws
        // IndexOutOfBoundsException if the console has none.
        return find(console, JTextArea.class, new ArrayList<>()).get(0).getText();
    }

    @Test
    void smsTypedInOneConsoleShowsInTheOther() throws Exception {
        WMAConsole a = WMAConsole.newWMAConsole();
        WMAConsole b = WMAConsole.newWMAConsole();
        assertTrue(a instanceof WMA20Console);
        a.run();
        b.run();
        try {
            // b's own number shows in its log after run, which confirms it started before anything
            // is sent.
            assertTrue(text(b).contains(b.getPhoneNumber()));
            SwingUtilities.invokeAndWait(a::sendSMSButtonPressed);
            SendSMSDialog dialog = null;
            // If a owns several SendSMSDialogs, the last one listed wins.
            for (Window w : a.getOwnedWindows()) {
                if (w instanceof SendSMSDialog) {
                    dialog = (SendSMSDialog) w;
                }
            }
            assertNotNull(dialog);
            JTextArea message = find(dialog, JTextArea.class, new ArrayList<>()).get(0);
            JList<?> clients = null;
            // The list type is raw because JList.class is a raw Class; only a list that is on
            // screen is kept, since the dialog may hold hidden ones.
            for (JList<?> l : find(dialog, JList.class, new ArrayList<JList>())) {
                if (l.isShowing()) {
                    clients = l;
                }
            }
            AbstractButton send = null;
            for (AbstractButton button : find(dialog, AbstractButton.class, new ArrayList<>())) {
                if ("Send".equals(button.getText())) {
                    send = button;
                }
            }
            // the dialog lists the receivers the server knows
            while (!((javax.swing.DefaultListModel<?>) clients.getModel()).contains(b.getPhoneNumber())) {
                Thread.sleep(200);
            }
            // Copied into effectively final locals so the lambda below can capture them.
            JList<?> list = clients;
            AbstractButton sendButton = send;
            SwingUtilities.invokeAndWait(() -> {
                message.setText("Meet at 5, {room} 12");
                list.setSelectedValue(b.getPhoneNumber(), true);
                // Setting the text, selecting the receiver and clicking run in one event-thread
                // task, so both are in place when Send fires.
                sendButton.doClick();
            });
            while (!text(b).contains("Meet at 5, {room} 12")) {
                Thread.sleep(200);
            }
            // Checked only after the body arrived, so by then the sender line is expected in b's
            // log as well.
            assertTrue(text(b).contains("Received sms message from sms://" + a.getPhoneNumber()));
            while (!text(a).contains("Sent sms to sms://" + b.getPhoneNumber())) {
                Thread.sleep(200);
            }
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                a.notifyClosed();
                b.notifyClosed();
            });
        }
    }

    /**
     * Opens the Send SMS dialog on the event thread and returns the first SendSMSDialog the
     * console owns, or null if none opened.
     */
    static SendSMSDialog smsDialog(WMAConsole console) throws Exception {
        SwingUtilities.invokeAndWait(console::sendSMSButtonPressed);
        for (Window w : console.getOwnedWindows()) {
            if (w instanceof SendSMSDialog) {
                return (SendSMSDialog) w;
            }
        }
        return null;
    }

    @Test
    void smsDialogShownAgainWhileOpenStaysOpen() throws Exception {
        WMAConsole console = WMAConsole.newWMAConsole();
        console.run();
        try {
            SendSMSDialog dialog = smsDialog(console);
            // Calls setVisible(true) a second time on a dialog that is already open.
            SwingUtilities.invokeAndWait(() -> dialog.setVisible(true));
            assertTrue(dialog.isShowing());
        } finally {
            SwingUtilities.invokeAndWait(console::notifyClosed);
        }
    }

    @Test
    void closingTheConsoleWithTheSmsDialogOpenStopsItsPolling() throws Exception {
        WMAConsole console = WMAConsole.newWMAConsole();
        console.run();
        // The dialog is left open on purpose, so notifyClosed has to end its work.
        smsDialog(console);
        SwingUtilities.invokeAndWait(console::notifyClosed);
        // Waits at most 50 × 100 ms = 5 s and stops early once no such frame is seen.
        for (int i = 0; i < 50 && polling(); i++) {
            Thread.sleep(100);
        }
        assertFalse(polling());
    }

    /**
     * True while any live thread has a stack frame whose class name starts with SendSMSDialog's
     * name, which also covers its nested classes (Outer$Inner).
     */
    static boolean polling() {
        return Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
            .anyMatch(f -> f.getClassName().startsWith(SendSMSDialog.class.getName()));
    }

    /**
     * Returns the n-th match, counting from 0 in tree order, whose text equals text; get throws
     * NoSuchElementException if there are fewer matches.
     */
    static AbstractButton button(Component c, String text, int n) {
        return find(c, AbstractButton.class, new ArrayList<>()).stream()
            .filter(b -> text.equals(b.getText())).skip(n).findFirst().get();
    }

    @Test
    void mmsWhosePartFileIsGoneIsNotSentAndTheErrorShows(@TempDir Path dir) throws Exception {
        // A real file is needed so the chooser can select it; it is deleted only after it has been
        // added as a part.
        File part = Files.write(dir.resolve("note.txt"), "hi".getBytes()).toFile();
        WMAConsole console = WMAConsole.newWMAConsole();
        console.run();
        try {
            SwingUtilities.invokeAndWait(button(console, "Send MMS...", 0)::doClick);
            // Takes the last window in the console's owned list as the MMS dialog just opened.
            Window dialog = console.getOwnedWindows()[console.getOwnedWindows().length - 1];
            List<JTable> tables = find(dialog, JTable.class, new ArrayList<>());
            // the parts tab's Add opens a file chooser
            SwingUtilities.invokeLater(button(dialog, "Add", 1)::doClick);
            List<JFileChooser> chooser = new ArrayList<>();
            // Scans every showing window until a JFileChooser turns up, with no cap but the class
            // timeout.
            while (chooser.isEmpty()) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        find(w, JFileChooser.class, chooser);
                    }
                }
            }
            SwingUtilities.invokeAndWait(() -> {
                chooser.get(0).setSelectedFile(part);
                chooser.get(0).approveSelection();
            });
            // Table index 1 is taken to be the parts list; a row there means the file was added.
            while (tables.get(1).getRowCount() == 0) {
                Thread.sleep(100);
            }
            // The part stays listed but its file is gone by the time Send is pressed.
            assertTrue(part.delete());
            SwingUtilities.invokeAndWait(() -> {
                // Puts a receiver address into row 0, column 1 of the first table.
                tables.get(0).setValueAt("mms://+5550001", 0, 1);
                button(dialog, "Send", 0).doClick();
            });
            // Waits at most 5 s for the error line, then checks that the log names the missing
            // file and that the dialog is still showing.
            for (int i = 0; i < 50 && !text(console).contains("Error sending message"); i++) {
                Thread.sleep(100);
            }
            assertTrue(text(console).contains("note.txt"), text(console));
            assertTrue(dialog.isShowing());
        } finally {
            SwingUtilities.invokeAndWait(console::notifyClosed);
        }
    }
}
