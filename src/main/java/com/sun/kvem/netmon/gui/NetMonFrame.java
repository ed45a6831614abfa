/*
 * Builds the network monitor window: one NetMonPanel per protocol in a tabbed pane, with each
 * panel and the frame itself registered as listeners on that protocol's static message receiver.
 * HTTP/HTTPS, socket, SSL, datagram and comm panels are linked directly and always present. SMS,
 * MMS, OBEX, Bluetooth, APDU, JCRMI and SIP panels are added only when their classes can be found
 * and registered by reflection. The frame subscribes to updates of every posted message and marks
 * the owning tab with an asterisk through the tabOrder map from message type to tab index. Saving
 * and loading of sessions and filters go through Writer and Reader built over the shared
 * protocolPanels array, and a session load runs on a worker thread while a modal progress dialog
 * blocks the caller.
 */
package com.sun.kvem.netmon.gui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ModulesRegistry;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgListener;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.MsgUpdateListener;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.comm.CommMessage;
import com.sun.kvem.netmon.comm.CommMsgReceiver;
import com.sun.kvem.netmon.datagram.DatagramMessage;
import com.sun.kvem.netmon.datagram.DatagramMsgReceiver;
import com.sun.kvem.netmon.http.HttpMessage;
import com.sun.kvem.netmon.http.HttpMsgReceiver;
import com.sun.kvem.netmon.http.HttpsMsgReceiver;
import com.sun.kvem.netmon.socket.SocketMessage;
import com.sun.kvem.netmon.socket.SocketMsgReceiver;
import com.sun.kvem.netmon.ssl.SSLMessage;
import com.sun.kvem.netmon.ssl.SSLMsgReceiver;
import com.sun.kvem.netmon.util.AcceptAllFilter;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.netmon.util.Reader;
import com.sun.kvem.netmon.util.Writer;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements MsgListener to receive each new message from the protocol receivers, and
 * MsgUpdateListener to hear later changes to those messages so that tabs with unseen activity can
 * be flagged.
 */
public class NetMonFrame extends javax.swing.JFrame
    implements MsgListener, MsgUpdateListener {

    /** Initialize the trace. */
    private static final Debug debug = Debug.create(NetMonFrame.class);

    /** Default window size. */
    private static final Dimension FRAME_SIZE = new Dimension(850, 500);

    /** Extension id for NetMonitor files. */
    public static final String NETMON_SESSION_FILE_EXT = "nms";

    /** MessageFormat with the message telling that a file already exists. */
    public static MessageFormat fileExistsMsgFormat = new MessageFormat(ToolkitResources.getString("FILE_EXISTS_MSG"));

    /** Default filter file name. */
    public static final String DEFAULT_FILTER_FILE_NAME = "netmon_filter.dat";

    /*******************************************************************************************************************
     *                                                                                                                 *
     *  Variables
     *                                                                                                                 *
     *******************************************************************************************************************/

    /** Array holding protocol panels which displays particular protocol communicating messages. */
    NetMonPanel[] protocolPanels;

    /** A menu bar holding menu items. */
    JMenuBar menuBar = new JMenuBar();

    /** Tool bar shown above the protocol tabs. */
    JToolBar toolBar = new JToolBar();

    /** Action to clear all messages. */
    Action clearMsgesAction;

    /** Action to save current messages to the file. */
    Action saveSession;

    /** Action to save current messages to the file with shown file chooser window. */
    Action saveSessionAs;

    /** Action to load messages from the file. */
    Action loadSession;

    /** Action for closing frame. */
    Action closeAction;

    /**
     * Properties given to the constructor; handed to every protocol panel and read for the
     * "kvem.netmon.filter_file_name" key when building the filter path.
     */
    private Properties props;

    /** Filter file name including its path. */
    private String filterFileName;

    /** A file that current session message saved in. */
    private File currentFile = null;

    /** Indicates if a new session was loaded. */
    private boolean loadedNewSessionFile = false;

    /** Default directory for save/load session files. */
    private File defaultDir = new File(ToolkitDirs.SESSION);

    /** Frame that device is running in. */
    private java.awt.Frame device = null;

    /** Indicates if netmon is online. */
    private boolean online;

    /**
     * One tab per protocol panel that was created and registered; the selected index decides which
     * tabs msgUpdated marks, and the change listener removes the mark on selection.
     */
    private JTabbedPane tabs;

    /**
     * Maps a message's default type string to the Integer index of its tab. Related types share an
     * index: "http" and "https" both map to 0, "sms" and "cbs" to the SMS tab. msgUpdated unboxes
     * the value with no null check, so every type a registered receiver can post needs an entry
     * here.
     */
    private Hashtable tabOrder;

    /** Dialog shown while a session is being loaded. */
    private static LoadSessionProgressIndicator loadIndicator;

    /*******************************************************************************************************************
     *                                                                                                                 *
     *  Constructors
     *                                                                                                                 *
     *******************************************************************************************************************/

    /**
     * Creates new form <code>NetMon</code>
     * @param props Properties passed to the protocol panels.
     * @param online Indicates if netmon frame will be used online or not. If it's used online the user can't load
     *      messages form the file. If it's not used online, the user can load messages from the file.
     */
    public NetMonFrame(Properties props, boolean online){
        // Runs before any panel, menu or tab is constructed below, so those components are created
        // after whatever look and feel this installs.
        WindowUtils.setLookAndFeel();

        this.props = props;

        this.online = online;

        device = null;

        // At this point device and currentFile are both null, so the title is just the prefix and
        // suffix resources.
        updateTitle();

        tabs = new JTabbedPane();
        tabOrder = new Hashtable();

        // adding HTTP protocol panel

        NetMonPanel httpPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_HTTP") + " / " + ToolkitResources.getString("NETMON_PROTOCOL_HTTPS"), HttpMessage.class, this);
        // The same HTTP panel and the frame are registered with both the HTTP and HTTPS receivers,
        // so one tab shows both kinds of traffic.
        HttpMsgReceiver.addMsgListener(httpPanel);
        HttpMsgReceiver.addMsgListener(this);
        HttpsMsgReceiver.addMsgListener(httpPanel);
        HttpsMsgReceiver.addMsgListener(this);
        // The index is read from getTabCount before add, so it equals the index the panel is about
        // to get; with no tabs yet, both keys map to 0.
        tabOrder.put("http", new Integer(tabs.getTabCount()));
        tabOrder.put("https", new Integer(tabs.getTabCount()));
        tabs.add(httpPanel);

        // adding SMS protocol panel

        NetMonPanel smsPanel = null;

        try {
            // The message class is located by name at run time; if it is absent,
            // ClassNotFoundException skips the rest of the block, so no tab, no listener and no
            // tabOrder entry exist for this protocol.
            smsPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_SMS"), Class.forName("com.sun.kvem.netmon.sms.SMSMessage"), this);

            // addMsgListener(MsgListener) is looked up on the receiver class and invoked with a
            // null target, as for a static method; the panel is registered first, then the frame.
            Method addMsgListener1 = Class.forName("com.sun.kvem.netmon.sms.SMSMsgReceiver").getMethod("addMsgListener", new Class[]{MsgListener.class});
            addMsgListener1.invoke(null, new Object[]{smsPanel});
            addMsgListener1.invoke(null, new Object[]{this});

            // SMS and CBS messages share this tab. Example: with only the HTTP tab before it, both
            // keys map to index 1.
            tabOrder.put("sms", new Integer(tabs.getTabCount()));
            tabOrder.put("cbs", new Integer(tabs.getTabCount()));
            tabs.add(smsPanel);
        }
        catch(ClassNotFoundException exc) {
            // An absent SMS class is only traced at level 2; construction continues with the next
            // protocol.
            debug.println(2, "no SMS protocol for network monitor.");
            debug.exception(2, exc);
        }
        catch (NoSuchMethodException exc) {
            // The other reflection failures are traced at level 2 as well and never stop
            // construction.
            debug.exception(2, exc);
        }
        catch (IllegalAccessException exc) {
            debug.exception(2, exc);
        }
        catch (InvocationTargetException exc) {
            debug.exception(2, exc);
        }

        // adding MMS protocol panel

        NetMonPanel mmsPanel = null;

        try {
            // Same reflective pattern as SMS: the MMS tab exists only if both the message class
            // and the receiver's addMsgListener can be resolved.
            mmsPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_MMS"), Class.forName("com.sun.kvem.netmon.mms.MMSMessage"), this);

            Method addMsgListener2 = Class.forName("com.sun.kvem.netmon.mms.MMSMsgReceiver").getMethod("addMsgListener", new Class[]{MsgListener.class});
            addMsgListener2.invoke(null, new Object[]{mmsPanel});
            addMsgListener2.invoke(null, new Object[]{this});

            // Example: with the HTTP and SMS tabs already added, "mms" maps to 2; without SMS it
            // maps to 1.
            tabOrder.put("mms", new Integer(tabs.getTabCount()));
            tabs.add(mmsPanel);
        }
        catch(ClassNotFoundException exc) {
            // Tracing only; the frame is still built without an MMS tab.
            debug.println(2, "no MMS protocol for network monitor.");
            debug.exception(2, exc);
        }
        catch (NoSuchMethodException exc) {
            debug.exception(2, exc);
        }
        catch (IllegalAccessException exc) {
            debug.exception(2, exc);
        }
        catch (InvocationTargetException exc) {
            debug.exception(2, exc);
        }

        // adding OBEX protocol panel
        NetMonPanel obexPanel = null;
        
        try {
            // For OBEX, the class passed to the panel is a handler class rather than a message
            // class, resolved by name like the others.
            obexPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_OBEX"), Class.forName("com.sun.kvem.netmon.obex.ObexHandler"), this);
        
            Method addMsgListener3 = Class.forName("com.sun.kvem.netmon.obex.ObexMsgReceiver").getMethod("addMsgListener", new Class[] {MsgListener.class});
            addMsgListener3.invoke(null, new Object[] {obexPanel});
            addMsgListener3.invoke(null, new Object[] {this});
        
            // The index depends on how many optional tabs were added before this one.
            tabOrder.put("obex", new Integer(tabs.getTabCount()));
            tabs.add(obexPanel);
        }
        catch(ClassNotFoundException exc) {
            debug.println(2, "no OBEX protocol for network monitor.");
            debug.exception(2, exc);
        }
        catch(NoSuchMethodException exc) {
            debug.exception(2, exc);
        }
        catch(IllegalAccessException exc) {
            debug.exception(2, exc);
        }
        catch(InvocationTargetException exc) {
            debug.exception(2, exc);
        }        

        // adding BLUETOOTH protocols panel
        
        NetMonPanel bluetoothPanel = null;
        
        try {
            // Bluetooth follows the same optional pattern; its tab index is the current tab count
            // at this point.
            bluetoothPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_BLUETOOTH"), Class.forName("com.sun.kvem.netmon.bluetooth.BluetoothHandler"), this);
        
            Method addMsgListener4 = Class.forName("com.sun.kvem.netmon.bluetooth.BluetoothMsgReceiver").getMethod("addMsgListener", new Class[] {MsgListener.class});
            addMsgListener4.invoke(null, new Object[] {bluetoothPanel});
            addMsgListener4.invoke(null, new Object[] {this});
        
            tabOrder.put("bluetooth", new Integer(tabs.getTabCount()));
            tabs.add(bluetoothPanel);
        }
        catch(ClassNotFoundException exc) {
            debug.println(2, "no BLUETOOTH protocols for network monitor.");
            debug.exception(2, exc);
        }
        catch(NoSuchMethodException exc) {
            debug.exception(2, exc);
        }
        catch(IllegalAccessException exc) {
            debug.exception(2, exc);
        }
        catch(InvocationTargetException exc) {
            debug.exception(2, exc);
        }           
        
        // adding APDU protocols panel
        
        NetMonPanel apduPanel = null;
        
        try {
            // APDU follows the same optional pattern as the previous protocols.
            apduPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_APDU"), Class.forName("com.sun.kvem.netmon.apdu.APDUMessage"), this);
        
            Method addMsgListener5 = Class.forName("com.sun.kvem.netmon.apdu.APDUMsgReceiver").getMethod("addMsgListener", new Class[] {MsgListener.class});
            addMsgListener5.invoke(null, new Object[] {apduPanel});
            addMsgListener5.invoke(null, new Object[] {this});
        
            tabOrder.put("apdu", new Integer(tabs.getTabCount()));
            tabs.add(apduPanel);
        }
        catch(ClassNotFoundException exc) {
            debug.println(2, "no APDU protocols for network monitor.");
            debug.exception(2, exc);
        }
        catch(NoSuchMethodException exc) {
            debug.exception(2, exc);
        }
        catch(IllegalAccessException exc) {
            debug.exception(2, exc);
        }
        catch(InvocationTargetException exc) {
            debug.exception(2, exc);
        }            
        
        // adding JCRMI protocols panel
        
        NetMonPanel jcrmiPanel = null;
        
        try {
            // JCRMI follows the same optional pattern as the previous protocols.
            jcrmiPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_JCRMI"), Class.forName("com.sun.kvem.netmon.jcrmi.JCRMIMessage"), this);
        
            Method addMsgListener6 = Class.forName("com.sun.kvem.netmon.jcrmi.JCRMIMsgReceiver").getMethod("addMsgListener", new Class[] {MsgListener.class});
            addMsgListener6.invoke(null, new Object[] {jcrmiPanel});
            addMsgListener6.invoke(null, new Object[] {this});
        
            tabOrder.put("jcrmi", new Integer(tabs.getTabCount()));
            tabs.add(jcrmiPanel);
        }
        catch(ClassNotFoundException exc) {
            debug.println(2, "no JCRMIprotocols for network monitor.");
            debug.exception(2, exc);
        }
        catch(NoSuchMethodException exc) {
            debug.exception(2, exc);
        }
        catch(IllegalAccessException exc) {
            debug.exception(2, exc);
        }
        catch(InvocationTargetException exc) {
            debug.exception(2, exc);
        }          
         
        // adding SIP protocols panel
        
        NetMonPanel sipPanel = null;
        
        try { 
            // Unlike the other panels, the SIP tab title is the literal "SIP" rather than a
            // resource string.
            sipPanel = new NetMonPanel(props, "SIP", Class.forName("com.sun.kvem.netmon.sip.SipMessage"), this);
        
            Method addMsgListener6 = Class.forName("com.sun.kvem.netmon.sip.SipMsgReceiver").getMethod("addMsgListener", new Class[] {MsgListener.class});
            addMsgListener6.invoke(null, new Object[] {sipPanel});
            addMsgListener6.invoke(null, new Object[] {this});
        
            // "sip" is the last optional key; with every optional protocol present it maps to 7.
            tabOrder.put("sip", new Integer(tabs.getTabCount()));
            tabs.add(sipPanel);
        }
        catch(ClassNotFoundException exc) {
            debug.println(2, "no SIP protocols for network monitor.");
            debug.exception(2, exc);
        }
        catch(NoSuchMethodException exc) {
            debug.exception(2, exc);
        }
        catch(IllegalAccessException exc) {
            debug.exception(2, exc);
        }
        catch(InvocationTargetException exc) {
            debug.exception(2, exc);
        }          
                 
        // adding SOCKET protocol panel

        NetMonPanel socketPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_SOCKET"), SocketMessage.class, this);
        // Socket, SSL, datagram and comm are always added after any optional tabs, so their tab
        // indices shift: socket is tab 1 when no optional protocol loaded, and tab 8 when all
        // seven did.
        SocketMsgReceiver.addMsgListener(socketPanel);
        SocketMsgReceiver.addMsgListener(this);
        tabOrder.put("socket", new Integer(tabs.getTabCount()));
        tabs.add(socketPanel);

        // adding SSL protocol panel

        NetMonPanel sslPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_SSL"), SSLMessage.class, this);
        // The SSL panel and the frame are registered with SSLMsgReceiver; "ssl" maps to the tab
        // following socket.
        SSLMsgReceiver.addMsgListener(sslPanel);
        SSLMsgReceiver.addMsgListener(this);
        tabOrder.put("ssl", new Integer(tabs.getTabCount()));
        tabs.add(sslPanel);

        // adding DATAGRAM protocol panel

        NetMonPanel datagramPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_DATAGRAM"), DatagramMessage.class, this);
        DatagramMsgReceiver.addMsgListener(datagramPanel);
        DatagramMsgReceiver.addMsgListener(this);
        tabOrder.put("datagram", new Integer(tabs.getTabCount()));
        tabs.add(datagramPanel);

        // adding COM protocol panel

        NetMonPanel commPanel = new NetMonPanel(props, ToolkitResources.getString("NETMON_PROTOCOL_COMM"), CommMessage.class, this);
        // Comm is the last tab added; its index is the final tab count minus one.
        CommMsgReceiver.addMsgListener(commPanel);
        CommMsgReceiver.addMsgListener(this);
        tabOrder.put("comm", new Integer(tabs.getTabCount()));
        tabs.add(commPanel);

        // Selecting a tab resets its title to the panel's name, which removes the " *" that
        // msgUpdated appends to the same name.
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // getSelectedIndex is used directly; the tabs always contain the five fixed
                // panels, so once any tab is selected the index is valid.
                tabs.setTitleAt(tabs.getSelectedIndex(), tabs.getSelectedComponent().getName());
            }
        });

        // size counts the panels to store; index is the next free slot while filling the array.
        int size = 0;
        int index = 0;

        // here the size of array is calculated
        size += 5;

        // Five fixed panels are counted first, then one per optional panel created. Example: with
        // SMS and SIP found, size is 7.
        if (smsPanel != null) size += 1;
        if (mmsPanel != null) size += 1;
        if (obexPanel != null) size += 1;
        if (bluetoothPanel != null) size += 1;
        if (apduPanel != null) size += 1;
        if (jcrmiPanel != null) size += 1;
        if (sipPanel != null) size += 1;

        // The array order differs from the tab order: fixed panels come first, then optional ones.
        // Writer and Reader are built from this array, and element 0 is always the HTTP panel,
        // which loadSession uses for status text.
        protocolPanels = new NetMonPanel[size];

        protocolPanels[index++] = httpPanel;
        protocolPanels[index++] = socketPanel;
        protocolPanels[index++] = sslPanel;
        protocolPanels[index++] = datagramPanel;
        protocolPanels[index++] = commPanel;

        if (smsPanel != null) protocolPanels[index++] = smsPanel;
        if (mmsPanel != null) protocolPanels[index++] = mmsPanel;
        if (obexPanel != null) protocolPanels[index++] = obexPanel;
        if (bluetoothPanel != null) protocolPanels[index++] = bluetoothPanel;
        if (apduPanel != null) protocolPanels[index++] = apduPanel;
        if (jcrmiPanel != null) protocolPanels[index++] = jcrmiPanel;
        if (sipPanel != null) protocolPanels[index++] = sipPanel;
        
        // Sets the frame to 850 by 500 pixels.
        setSize(FRAME_SIZE);

        // adding a menu bar
        setJMenuBar(menuBar);
        
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // The tabs fill the center of the content pane below the tool bar.
        getContentPane().add(tabs, BorderLayout.CENTER);

        // loading filter
        filterFileName = ToolkitDirs.LIB
            + props.getProperty("kvem.netmon.filter_file_name", DEFAULT_FILTER_FILE_NAME);
        // The filter path is the toolkit lib directory plus the configured or default name. This
        // call must follow the array setup because the Reader is built from protocolPanels; it
        // passes the shared AcceptAllFilter instance as the target, and the returned value is
        // discarded.
        loadFilter(AcceptAllFilter.instance());

        // The accessible name reuses the title prefix resource.
        getAccessibleContext().setAccessibleName(ToolkitResources.getString("NETMON_NETWORK_MONITOR_TITLE_PREF"));
        getAccessibleContext().setAccessibleDescription(ToolkitResources.getString("NETMON_NETWORK_MONITOR_DESC"));

        // initialize all actions
        initActions();
        // Must run after initActions, because each menu item is built from an Action field that
        // would otherwise still be null.
        initMenu();

        // setting the icon
        WindowUtils.setFrameIcon(this, ToolkitDirs.LIB+"images"+File.separator+"networkmonitor_16.png");

        // Closing disposes the frame instead of exiting, which fires windowClosed below.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // Inside the adapter, this refers to the adapter object, not the frame, so the
                // same adapter instance is registered on open and deregistered on close.
                ModulesRegistry.registerModule(this);
            }

            public void windowClosed(WindowEvent e) {
                ModulesRegistry.deregisterModule(this);
            }
        });
    }

    /**
     * Sets a frame that device is running in.
     * @param device a frame the device is running in.
     */
    public void setDeviceFrame(java.awt.Frame device) {
        // Only the device frame's title at this moment is copied into the title; later changes to
        // that title are not followed.
        this.device = device;
        updateTitle();
    }

    /** Initializes all actions. */
    private void initActions() {
        // clear action
        clearMsgesAction = new AbstractAction(ToolkitResources.getString("CLEAR")) {
            // Clears each panel's messages; unlike clearAll, it leaves the HTTP and HTTPS
            // receivers untouched.
            public void actionPerformed(ActionEvent e) {
                // removes all messages from all panels
                for (int i=0; i < protocolPanels.length; i++) {
                    protocolPanels[i].clearMsges();
                }
            }
        };
        // the clear button is enabled in time netmon is online
        clearMsgesAction.setEnabled(online);

        // saveAs action
        saveSessionAs = new AbstractAction(ToolkitResources.getString("SAVE_SESSION_AS")) {
            // The chooser gets both the current session file and the default session directory,
            // and offers only files with the nms extension.
            public void actionPerformed(ActionEvent event) {
                // show file chooser window
                SmartFileChooser chooser = new SmartFileChooser(currentFile, defaultDir);
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.addExtFilter(NETMON_SESSION_FILE_EXT, ToolkitResources.getString("NETON_FILE_FILTER_DESC"));
                // Nothing is written if the user cancels the dialog.
                if (chooser.showSaveDialog(NetMonFrame.this) == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = chooser.getSelectedFile();
                     
                    // if file saved successfully currentFile is set to the 
                    // selected file and title is updated
                    if (saveSession(selectedFile)) {
                        // currentFile and the title change only when the write succeeds, so after
                        // a failed Save As, plain Save still targets the previous file.
                        currentFile = selectedFile;
                        updateTitle();
                    }
                }
            }
        };

        // save action
        saveSession = new AbstractAction(ToolkitResources.getString("SAVE_SESSION")) {
            public void actionPerformed(ActionEvent event) {
                // if no current file was set saveAs action is called
                if (currentFile == null) {
                    // With no file yet, Save behaves exactly like Save As and forwards the same
                    // event.
                    saveSessionAs.actionPerformed(event);
                }
                else {
                    // The result is ignored here; saveSession already reports failures in a
                    // dialog.
                    saveSession(currentFile);
                }
            }
        };

        // load action
        loadSession = new AbstractAction(ToolkitResources.getString("MONITORS.OPEN")) {
            public void actionPerformed(ActionEvent event) {
                // The boolean result of loadSession is discarded when it is run from the menu.
                loadSession();
            }
        };
        // load action is enabled only if netmon is offline
        loadSession.setEnabled(!online);

        // close action
        closeAction = new AbstractAction(ToolkitResources.getString("CLOSE")) {
            public void actionPerformed(ActionEvent event) {
                // Disposing fires windowClosed, which deregisters the module.
                dispose();
            }
        };
    }

    /**
     * Saves a current session into the file.
     * @param file a file to save current session to.
     * @return true if file saved successfully; false otherwise.
     */
    private boolean saveSession(File file) {
        // Stays false unless Writer reports success. An exception shows a modal error dialog and
        // the method still returns false.
        boolean saved = false;

        // writing file
        try {
            // The Writer is built over every protocol panel, so a session covers all tabs,
            // including optional ones.
            Writer writer = new Writer(protocolPanels);
            if (writer.saveSession(file)) {
                saved = true;
            }
        }
        catch (FileNotFoundException exc) {
            debug.exception(1, exc);
            // FileNotFoundException is caught before IOException, its superclass; reversing the
            // two catch blocks would not compile.
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("NETMON_FILE_NOT_FOUND")
                + "\n" + file.getAbsoluteFile(), ToolkitResources.getString("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException exc) {
            debug.exception(1, exc);
            // Any other I/O failure shows the generic error text followed by the exception
            // message.
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("NETMON_UNKNOWN_ERROR")
                + "\n" + exc.getMessage(), ToolkitResources.getString("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
        }

        return saved;
    }

    /**
     * Loads session from the file.
     * @return true on success; false otherwise.
     */
    private boolean loadSession() {
        // show file chooser window
        SmartFileChooser chooser = new SmartFileChooser(currentFile, defaultDir);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addExtFilter(NETMON_SESSION_FILE_EXT, ToolkitResources.getString("NETON_FILE_FILTER_DESC"));
        // The chooser is modal, so op is known before anything below runs.
        int op = chooser.showOpenDialog(NetMonFrame.this);

        // The indicator is created even when the user cancels; in that case it is never shown.
        loadIndicator = new LoadSessionProgressIndicator(this);

        if (op == JFileChooser.APPROVE_OPTION) {
            // Reset before the worker starts, so the return value reflects only this load and not
            // an earlier success.
            loadedNewSessionFile = false;
            final File file = chooser.getSelectedFile();

            // displays progress dialog and starts new thread
            // that loads file
            loadIndicator.pack();
            // Centered over the monitor frame before it becomes visible.
            WindowUtils.center(loadIndicator, this);

            // Loading runs on a separate thread because setVisible(true) on the modal indicator
            // below blocks the calling thread until the dialog is disposed; the worker does the
            // reading meanwhile and queues that disposal when it finishes.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Status text is shown through panel 0, always the HTTP panel.
                        protocolPanels[0].updateStatusBar(ToolkitResources.getString("LOADING"));
                        // This setVisible belongs to the frame, since the Runnable has no such
                        // method, so the monitor window is shown while loading.
                        setVisible(true);
                        Reader reader = new Reader(protocolPanels);
                        // currentFile, the title and the success flag change only when Reader
                        // reports success; a false result keeps the previous file.
                        if (reader.loadSession(file)) {
                            currentFile = file;
                            updateTitle();
                            loadedNewSessionFile = true;
                        }
                        // The status bar is cleared only on this normal path.
                        protocolPanels[0].updateStatusBar("");
                    }
                    catch (FileNotFoundException exc) {
                        debug.exception(1, exc);
                        // A missing file is reported with its absolute path in a modal dialog
                        // owned by the frame.
                        JOptionPane.showMessageDialog(NetMonFrame.this,
                            ToolkitResources.getString("NETMON_FILE_NOT_FOUND")
                                + "\n" + file.getAbsoluteFile(),
                                ToolkitResources.getString("ERROR_TITLE"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    catch (SyntaxErrorException exc) {
                        debug.exception(1, exc);
                        // Content that Reader rejects with SyntaxErrorException is reported as a
                        // corrupted file.
                        JOptionPane.showMessageDialog(NetMonFrame.this,
                            ToolkitResources.getString("CORRUPTED_FILE"),
                                ToolkitResources.getString("NETMON_ERROR_TITLE"),
                                    JOptionPane.ERROR_MESSAGE);
                    }
                    // hiding progress indicator form on the event thread, after it is shown.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Disposing ends the modal loop, so the blocked setVisible(true) call
                            // below returns.
                            loadIndicator.dispose();
                        }
                    });
                }
            }).start();

            // Blocks until the worker's queued dispose runs.
            loadIndicator.setVisible(true);
            // Read after the dialog closes, so it holds the value the worker set for this load.
            return loadedNewSessionFile;
        }

        // Cancelling the chooser returns false and leaves the file, title and flag as they were.
        return false;
    }

    /** Inits menu. */
    private void initMenu() {
        JMenu fileMenu = new JMenu(ToolkitResources.getString("FILE"));
        // Each mnemonic is the first character of a resource string; an empty string would throw
        // StringIndexOutOfBoundsException here.
        fileMenu.setMnemonic(ToolkitResources.getString("FILE_SHORTCUT").charAt(0));
        this.menuBar.add(fileMenu);

        // Menu items share the Action objects, so enabling changes made in initActions or stop()
        // show up in the menu.
        JMenuItem open = new JMenuItem(loadSession);
        open.setMnemonic(ToolkitResources.getString("OPEN_SHORTCUT").charAt(0));
        fileMenu.add(open);

        JMenuItem saveSessionItem = new JMenuItem(saveSession);
        saveSessionItem.setMnemonic(ToolkitResources.getString("SAVE_SESSION_SHORTCUT").charAt(0));
        fileMenu.add(saveSessionItem);

        JMenuItem saveAs = new JMenuItem(saveSessionAs);
        saveAs.setMnemonic(ToolkitResources.getString("SAVE_SESSION_AS_SHORTCUT").charAt(0));
        fileMenu.add(saveAs);

        fileMenu.addSeparator();

        JMenuItem closeItem = new JMenuItem(closeAction);
        closeItem.setMnemonic(ToolkitResources.getString("CLOSE_SHORTCUT").charAt(0));
        fileMenu.add(closeItem);

        JMenu editMenu = new JMenu(ToolkitResources.getString("EDIT"));
        editMenu.setMnemonic(ToolkitResources.getString("EDIT_SHORTCUT").charAt(0));
        this.menuBar.add(editMenu);

        // Clear
        JMenuItem clear = new JMenuItem(clearMsgesAction);
        clear.setMnemonic(ToolkitResources.getString("CLEAR_SHORTCUT").charAt(0));
        editMenu.add(clear);
    }

    /** Updates frame title with information fitting current state. */
    private void updateTitle() {
        // Example: with device title "Phone" and file "a.nms" the result is prefix + " - Phone
        // [a.nms] - " + suffix; with neither set it is prefix + " - " + suffix.
        StringBuffer title = new StringBuffer(ToolkitResources.getString("NETMON_NETWORK_MONITOR_TITLE_PREF"));

        if (device != null) title.append(" - ").append(device.getTitle());

        if (currentFile != null)
            title.append(" [" + currentFile.getName()).append("]");

        title.append(" - ").append(ToolkitResources.getString("MONITOR_TITLE_SUFF"));

        setTitle(title.toString());
    }

    /** Removes all messages from panels. */
    public void clearAll() {
        // Clears every panel and then the HTTP and HTTPS receivers as well, unlike the Clear
        // action.
        for (int i = 0; i < protocolPanels.length; i++) {
            protocolPanels[i].clearMsges();
        }

        HttpMsgReceiver.clearAll();
        HttpsMsgReceiver.clearAll();
    }

    /** Saves filter to persistent storage. */
    boolean saveFilters() {
        // Has package access and writes the filters of all panels to filterFileName; it returns
        // true only when Writer reports success.
        boolean saved = false;
        // writing file
        try {
            File file = new File(filterFileName);
            Writer writer = new Writer(protocolPanels);
            if (writer.saveFilters(file)) {
                saved = true;
            }
        }
        catch (FileNotFoundException exc) {
            debug.exception(1, exc);
            // The path shown is rebuilt from filterFileName because the File inside the try block
            // is out of scope here.
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("NETMON_FILE_NOT_FOUND")
                + "\n" + new File(filterFileName).getAbsoluteFile(), ToolkitResources.getString("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException exc) {
            debug.exception(1, exc);
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("NETMON_UNKNOWN_ERROR")
                + "\n" + exc.getMessage(), ToolkitResources.getString("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
        }

        return saved;
    }

    /** Loads filter from persistent storage. */
    private Filter loadFilter(Filter copyTo) {
        // Returns the same object it was given, after Reader has had the chance to load into it.
        Filter result = copyTo;
        // reading file
        File file = new File(filterFileName);

        // When the path is not an existing regular file, nothing is read and copyTo is returned
        // unchanged.
        if (file.isFile()) {
            try {
                Reader reader = new Reader(protocolPanels);
                reader.loadFilter(file, copyTo);
            }
            catch (Exception exc) {
                debug.exception(1, exc);
            }
        }

        return result;
    }

    /**
     * Shows the dialog for loading a session from a file.
     * @return true if a new session was loaded; false otherwise.
     */
    public boolean openLoadDialog() {
        // Public entry point for the load dialog; it returns true only when a session was read
        // successfully.
        return loadSession();
    };

    /*******************************************************************************************************************
     *                                                                                                                 *
     *  MsgListener implementation
     *                                                                                                                 *
     *******************************************************************************************************************/

    /**
     * Posts new message that was received.
     * @param msg new message received.
     */
    public void post(DisplayableMsg msg) {
        // The frame only subscribes to updates of each posted message; the tab marking itself
        // happens in msgUpdated.
        msg.addMsgUpdateListener(this);
    }

    /*******************************************************************************************************************
     *                                                                                                                 *
     *  MsgUpdateListener implementation
     *                                                                                                                 *
     *******************************************************************************************************************/

    /**
     * The method called from the DisplayableMsg object when this object has been updated.
     * Marks the tab of the message's protocol with an asterisk if it is not selected.
     * @param msg the updated message
     * @param node the updated node
     * @param updated update flag
     */
    public void msgUpdated(DisplayableMsg msg, MsgTreeNode node, boolean updated) {
        // The message's default type selects the tab. Example: an SMS message with the SMS tab at
        // 1 gives index 1. A type with no entry would make intValue throw NullPointerException.
        int index = ((Integer)tabOrder.get(msg.getDefaultType())).intValue();

        // The selected tab is never marked, since its messages are already in view.
        if (index != tabs.getSelectedIndex()) {
            String name = tabs.getComponentAt(index).getName();

            // The title is rebuilt from the panel name each time, so repeated updates keep a
            // single " *" rather than stacking them.
            tabs.setTitleAt(index, name + " *");
        }
    }

    public void stop() {
        // Re-enables the Open action, which the constructor disables when the frame is online.
        loadSession.setEnabled(true);
    }


    /**
     * Modal progress dialog used by loadSession; the instance is kept in the static loadIndicator
     * field and disposed by the worker thread.
     */
    private static class LoadSessionProgressIndicator extends JDialog {
        private JProgressBar progress = new JProgressBar();
        private JLabel stage = new JLabel(ToolkitResources.getString("LOADING"));

        public LoadSessionProgressIndicator(JFrame parent) {
            // Modal, so showing the dialog blocks its caller until dispose.
            super(parent, true);
            // The user cannot close it; it disappears only when the worker's queued dispose runs.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setTitle(ToolkitResources.getString("LOADING_TITLE"));
            // Indeterminate, because no progress amount is reported while Reader loads.
            progress.setIndeterminate(true);

            getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
            getContentPane().add(stage);
            getContentPane().add(progress);
            // Packed here and again in loadSession just before it is centered.
            pack();
        }
    }

}
