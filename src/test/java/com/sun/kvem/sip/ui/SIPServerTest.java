/*
 * Drives the SIP server window and checks three things. Start and Stop must bind and release the
 * configured UDP port. Options entered in the options and listening point dialogs must be saved to
 * the configuration file and read back by a new server. The registration dialog's contact list
 * must behave correctly on remove, on edit with nothing selected, and when the window is closed.
 * The public static helpers are shared with other GUI tests: await polls a condition, find walks a
 * container tree, showing waits for a visible window of a type, and click presses a button later
 * on the event thread.
 */
package com.sun.kvem.sip.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.sun.kvem.sip.ProxyWrapperTest.conf;
import static com.sun.kvem.sip.ProxyWrapperTest.freePort;

import com.sun.kvem.sip.ProxyWrapper;
import com.sun.kvem.sip.ServerListeningPoint;
import com.sun.kvem.sip.UserRegistration;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SIP server window: Start/Stop of the proxy, and its options saved and read back. */
public class SIPServerTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @TempDir
    Path dir;

    /**
     * Polls every 50 ms up to 200 times, about 10 seconds, then asserts once more so a timeout
     * fails with the condition still false.
     */
    public static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static SIPServer open(String conf, boolean start) throws Exception {
        // The static wrapper is read before the new server is built. The wait below ends only when
        // the getter returns a different instance, which shows the new server has set up its own.
        ProxyWrapper before = SIPServer.getProxyWrapper();
        SIPServer[] server = new SIPServer[1];
        SwingUtilities.invokeAndWait(() -> {
            server[0] = new SIPServer(conf, null, start);
            server[0].setVisible(true);
        });
        await(() -> SIPServer.getProxyWrapper() != before);
        Thread.sleep(300);
        return server[0];
    }

    public static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            // Given text, the button text must also match, so non-null text is only for
            // AbstractButton types. With null text, the first component of the type wins,
            // searching depth first.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends Window> T showing(Class<T> type) throws Exception {
        // Waits until a window of the type is showing, then returns the first one in
        // Window.getWindows order.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
        return type.cast(Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
            .findFirst().get());
    }

    public static void click(AbstractButton b) {
        // invokeLater rather than invokeAndWait, so a click that opens a modal dialog doesn't
        // block the caller until it closes.
        SwingUtilities.invokeLater(b::doClick);
    }

    @Test
    void startAndStopRunTheProxyOnTheConfiguredPort() throws Exception {
        // freePort and conf come from ProxyWrapperTest; the configuration names a port nothing is
        // bound to.
        int port = freePort();
        SIPServer server = open(conf(dir, port), false);
        try {
            assertTrue(SIPServer.startAction.isEnabled());
            SwingUtilities.invokeAndWait(server::performStartAction);
            await(server::isSIPServerStarted);
            // While the server runs, binding UDP on the same loopback port must fail, proving the
            // proxy holds it.
            assertThrows(BindException.class, () -> new DatagramSocket(port, LOOPBACK));
            assertTrue(SIPServer.stopAction.isEnabled());
            // Options stay disabled while the server is started.
            assertFalse(SIPServer.openOptionsAction.isEnabled());

            SwingUtilities.invokeAndWait(server::performStopAction);
            await(() -> !server.isSIPServerStarted());
            await(() -> SIPServer.startAction.isEnabled());
            // After stop the port can be bound again, and close releases it at once.
            new DatagramSocket(port, LOOPBACK).close();
        } finally {
            SwingUtilities.invokeAndWait(server::dispose);
        }
    }

    @Test
    void optionsAreSavedAndReadBack() throws Exception {
        String conf = conf(dir, freePort());
        int port2 = freePort();
        SIPServer server = open(conf, false);
        try {
            // invokeLater because invokeAndWait would not return while the options dialog stays
            // open.
            SwingUtilities.invokeLater(server::performOpenOptionsAction);
            OptionsDialog options = showing(OptionsDialog.class);
            ProxyPanel proxy = find(options, ProxyPanel.class, null);
            RegistrarPanel registrar = find(options, RegistrarPanel.class, null);
            SwingUtilities.invokeAndWait(() -> {
                proxy.useAuthorization(true);
                registrar.setDomains(new String[] {"example.org"});
                // A registration with a display name, a password and one contact, which the second
                // server must report back field by field.
                registrar.setRegistrations(new UserRegistration[] {new UserRegistration("Carol", "carol",
                    "sip:carol@example.org", "example.org", "secret", new String[] {"sip:carol@127.0.0.1:5090"})});
            });
            // a listening point added through its dialog
            click(find(proxy, AbstractButton.class, ToolkitResources.getString("ADD")));
            ListeningPointDialog lp = showing(ListeningPointDialog.class);
            SwingUtilities.invokeAndWait(() -> {
                // The first text field is the port; ticking TCP gives port2 a tcp point besides
                // the udp one.
                find(lp, JTextField.class, null).setText(Integer.toString(port2));
                find(lp, JCheckBox.class, "TCP").setSelected(true);
            });
            click(find(lp, AbstractButton.class, ToolkitResources.getString("OK")));
            await(() -> !lp.isShowing());
            // Only content pane component 1 is searched, so the options dialog's own OK is found
            // rather than a button inside its panels.
            click(find((Container) options.getContentPane().getComponent(1), AbstractButton.class,
                ToolkitResources.getString("OK")));
            await(() -> !options.isShowing());
        } finally {
            SwingUtilities.invokeAndWait(server::dispose);
        }

        // a new server reads the saved configuration
        server = open(conf, false);
        try {
            SwingUtilities.invokeLater(server::performOpenOptionsAction);
            OptionsDialog options = showing(OptionsDialog.class);
            // The configuration is read into a Hashtable keyed by option name before the dialog is
            // hidden.
            Hashtable config = options.getConfiguration();
            SwingUtilities.invokeAndWait(() -> options.setVisible(false));

            assertEquals(Boolean.TRUE, config.get("authentication"));
            assertEquals("127.0.0.1", config.get("address").toString());
            ServerListeningPoint[] ports = (ServerListeningPoint[]) config.get("ports");
            // Three ports: the one from conf plus port2 once for udp and once for tcp.
            assertEquals(3, ports.length);
            assertTrue(Arrays.asList(ports).contains(new ServerListeningPoint(port2, "udp")));
            assertTrue(Arrays.asList(ports).contains(new ServerListeningPoint(port2, "tcp")));
            assertArrayEquals(new String[] {"example.org"}, (String[]) config.get("domains"));
            UserRegistration[] regs = (UserRegistration[]) config.get("registrations");
            assertEquals(1, regs.length);
            // A registration's toString is its SIP address.
            assertEquals("sip:carol@example.org", regs[0].toString());
            assertEquals("Carol", regs[0].getDisplayName());
            assertEquals("secret", regs[0].getPassword());
            assertEquals("sip:carol@127.0.0.1:5090", regs[0].getContacts().get(0));
        } finally {
            SwingUtilities.invokeAndWait(server::dispose);
        }
    }

    /** A registration dialog listing the contacts a and b, with a selected. */
    static RegistrationDialog contactsDialog() throws Exception {
        RegistrationDialog[] dlg = new RegistrationDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            // No owner, and false as the second argument; the list then holds sip:a and sip:b with
            // sip:a selected.
            dlg[0] = new RegistrationDialog((java.awt.Dialog) null, false);
            dlg[0].setRegistration(new UserRegistration("Carol", "carol", "sip:carol@example.org",
                "example.org", null, new String[] {"sip:a", "sip:b"}));
            find(dlg[0], JList.class, null).setSelectedIndex(0);
        });
        return dlg[0];
    }

    @Test
    void removeTurnsOffOnceTheSelectedContactIsRemoved() throws Exception {
        RegistrationDialog dlg = contactsDialog();
        JList<?> contacts = find(dlg, JList.class, null);
        AbstractButton remove = find(dlg, AbstractButton.class, ToolkitResources.getString("REMOVE"));
        click(remove);
        // Remove asks for confirmation, and Yes is found by the look and feel's button text.
        click(find(showing(JDialog.class), AbstractButton.class, UIManager.getString("OptionPane.yesButtonText")));
        await(() -> contacts.getModel().getSize() == 1);
        SwingUtilities.invokeAndWait(dlg::dispose);
        // With the selected contact gone nothing is selected, so Remove must be disabled.
        assertFalse(remove.isEnabled());
    }

    @Test
    void editWithNoContactSelectedChangesNothing() throws Exception {
        RegistrationDialog dlg = contactsDialog();
        JList<?> contacts = find(dlg, JList.class, null);
        Object[] result = new Object[1];
        // Runs the list's edit action directly with nothing selected. A RuntimeException is caught
        // into result, so a failure shows up in the assertion below rather than on the event
        // thread.
        SwingUtilities.invokeLater(() -> {
            contacts.clearSelection();
            try {
                contacts.getActionMap().get("edit").actionPerformed(null);
                result[0] = "done";
            } catch (RuntimeException e) {
                result[0] = e;
            }
        });
        // a prompt, if one opens, gets a new URI
        await(() -> result[0] != null || Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()));
        // A null result means the action is still waiting on an open prompt; answering sip:c lets
        // it return.
        if (result[0] == null) {
            JDialog prompt = showing(JDialog.class);
            SwingUtilities.invokeAndWait(() -> find(prompt, JTextField.class, null).setText("sip:c"));
            click(find(prompt, AbstractButton.class, UIManager.getString("OptionPane.okButtonText")));
        }
        await(() -> result[0] != null);
        SwingUtilities.invokeAndWait(dlg::dispose);
        assertEquals("done", result[0]);
        // The first contact stays sip:a whether or not a prompt appeared.
        assertEquals("sip:a", contacts.getModel().getElementAt(0));
    }

    @Test
    void closingTheWindowCancels() throws Exception {
        RegistrationDialog dlg = contactsDialog();
        SwingUtilities.invokeAndWait(() -> {
            dlg.setVisible(true);
            // A WINDOW_CLOSING event stands in for the user closing the window, after which the
            // status must be CANCEL.
            dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
        });
        assertEquals(RegistrationDialog.CANCEL, dlg.getStatus());
    }
}
