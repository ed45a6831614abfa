package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Insets;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * A window that is able to generate external events to go into the events queue for MIDP.
 */
public class ExternalEventGeneratorWin extends JFrame {

    private static Debug debug = Debug.create(ExternalEventGeneratorWin.class);

    static final String UI_PROPERTY = "com.sun.kvem.event_ui";


    private static ExternalEventGeneratorWin win;

    /**
     * The event socket, on this machine: the event generator panels and the
     * device connect to it; what one connection sends (strings written with
     * DataOutputStream.writeUTF) goes to every other connection.
     */
    private static ServerSocket eventSocket;

    /** Output streams of the connections to the event socket. */
    private static final List eventConnections = new ArrayList();

    /**
     * Tabbed container for all of the UI tabs we've got.
     */
    private JTabbedPane tabbedPane;

    /**
     * Vector of all event generator UIs loaded from the environment.
     */
    private Vector ui = new Vector();

    private boolean phoneNumSet;


    /**
     * Created on first use. Returns null when no event generator UI could be loaded at creation.
     */
    public static synchronized ExternalEventGeneratorWin getWindow() {
        if (win == null) {
            win = new ExternalEventGeneratorWin();
            if (win.getUITabs().size() == 0) {
                return null;
            }
        }
        return win;
    }


    public static void terminate() {
        if (win != null) {
            win.dispose();
        }
        synchronized (ExternalEventGeneratorWin.class) {
            if (eventSocket != null) {
                try {
                    eventSocket.close();
                } catch (IOException e) {
                    debug.exception(1, e);
                }
                eventSocket = null;
            }
        }
    }

    /**
     * Returns the port of the event socket, which is opened on first use, or
     * -1 if it cannot be opened.
     */
    public static synchronized int getPort() {
        if (eventSocket == null) {
            try {
                eventSocket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
            } catch (IOException e) {
                debug.exception(1, e);
                return -1;
            }
            final ServerSocket server = eventSocket;
            Thread acceptor = new Thread("External event socket") {
                public void run() {
                    try {
                        while (true) {
                            relay(server.accept());
                        }
                    } catch (IOException e) {
                        // the socket was closed
                    }
                }
            };
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return eventSocket.getLocalPort();
    }

    /**
     * Passes what the connection sends on to the other connections, until it
     * is closed.
     */
    private static void relay(final Socket socket) throws IOException {
        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        synchronized (eventConnections) {
            eventConnections.add(out);
        }
        Thread reader = new Thread("External event connection") {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        String message = in.readUTF();
                        debug.println(2, "Event socket message {0}", message);
                        synchronized (eventConnections) {
                            for (int i = eventConnections.size() - 1; i >= 0; i--) {
                                DataOutputStream other = (DataOutputStream) eventConnections.get(i);
                                try {
                                    if (other != out) {
                                        other.writeUTF(message);
                                        other.flush();
                                    }
                                } catch (IOException e) {
                                    eventConnections.remove(i); // that connection is gone
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    synchronized (eventConnections) {
                        eventConnections.remove(out);
                    }
                    try {
                        socket.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }


    private ExternalEventGeneratorWin() {
        super(ToolkitResources.getString("EVENT_GEN_WIN.TITLE"));
        createUI();
    }


    private void createUI() {
        // Set some UI defaults
        UIManager.put("TabbedPane.tabInsets", new Insets(2,1,2,1));

        EventGenUI lastUI = null;

        // are there any extensions we should load?
        String tabList = Resources.getResources().getProperty(UI_PROPERTY);
        // The property lists class names separated by whitespace.
        StringTokenizer st = new StringTokenizer(tabList);
        while (st.hasMoreTokens()) {
            String tab = st.nextToken();
            if (tab == null || tab.length() == 0) {
                continue;
            }

            try {
                Class extClass = Class.forName(tab.trim());
                // The first public constructor is invoked with no arguments, so it must take none
                // in each listed class. Any failure is logged and that class is skipped.
                Constructor constructor = 
                    extClass.getConstructors()[0];
                EventGenUI ui = (EventGenUI)constructor.newInstance();
                lastUI = ui;

                ui.setParent(this);
                this.ui.add(ui);
            }
            catch (Exception e) {
                debug.exception(1, e);
                Debug.warning(e.toString());
            }
        }

        // A single UI is shown without tabs. Otherwise, including when there are none, a tabbed
        // pane holds them in load order.
        if (ui.size() == 1) {
            getContentPane().add(lastUI.getGUI());
        } else {
            tabbedPane = new JTabbedPane();
            Enumeration tabs = ui.elements();
            while (tabs.hasMoreElements()) {
                EventGenUI tab = (EventGenUI)tabs.nextElement();
                tabbedPane.add(tab.getTitle(), tab.getGUI());
            }
            getContentPane().add(tabbedPane);
        }

        pack();

    }


    /**
     * Searches all panels for the requested event data and returns the
     * first non-null answer.
     */
    public String getEventData(String key) {
        String ret = null;
        EventGenUI gen = null;
        Enumeration e = ui.elements();
        // Load order decides which panel answers first.
        while (e.hasMoreElements() && ret == null) {
            gen = (EventGenUI)e.nextElement();
            ret = gen.getEventData(key);
        }        
        return ret;
    }
    

    @Override
    public void setTitle(String title) {
        // add phone number to the title before the dash, if it's not done already
        String preDash = title.substring(0, title.indexOf("-") + 2);
        if (preDash != null && ! phoneNumSet) {
            phoneNumSet = true;
            super.setTitle(preDash + getTitle());
        }
    }

    
    Vector getUITabs() {
        return ui;
    }
 
}
