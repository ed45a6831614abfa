package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.EMDevice;
import com.sun.kvem.KVMBridge;
import com.sun.kvem.KVMDeviceInterface;
import com.sun.kvem.KeyboardManager;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;
import com.sun.kvem.environment.Emulator;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.environment.ModulesRegistry;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.environment.UpdateCentre;
import com.sun.kvem.extension.DefaultExtensionManager;
import com.sun.kvem.extension.EmulatorEvent;
import com.sun.kvem.extension.EventMulticaster;
import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ModuleFinder;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClientBridge;
import com.sun.kvem.pim.PIMBridge;
import com.sun.kvem.toolbar.ApiSettings;
import com.sun.kvem.util.AboutDialog;
import com.sun.kvem.util.ActionImpl;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.StringArrayUtils;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.Utils;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class MIDP implements Emulator {

  private static DeviceFrame frame;
  private static EMDevice deviceView;
  private StorageManager storageManager;
  private static JDialog aboutDialog;
  private static boolean isWebEmulator;

  /** Delay before the KVM is forced to shut down, in milliseconds. */
  private static final int TIMEOUT = 3000;

/**
 * Properties that should be excluded by system that receives incoming phone 
 * calls and messages
 */

  public static final String INCOMING_EXLUDE = "incoming.call.exclude";

// WINDOW SYSTEM STUFF

    public static final String OS_NAME = "os.name";

    public static final boolean IS_LINUX =
        System.getProperty(OS_NAME, "").indexOf("Linux") != -1;

    public static final boolean IS_SUNOS =
        System.getProperty(OS_NAME, "").indexOf("SunOS") != -1;

// MENU RELATED STUFF

/** MIDlet menu. */
    private static ActionImpl midletMenuAction;
/** Tabs event generator. */
    private static ActionImpl eventGenAction;
/** Pause midlet. */
    private static ActionImpl pauseAction;
/** Resume midlet. */
    private static ActionImpl resumeAction;
/** Current midlet state. */
    private static ActionImpl currentAction;
/** Exit midlet. */
    private static ActionImpl exitAction;
/** Help menu. */
    private static ActionImpl helpMenuAction;
/** View menu. */
    private static ActionImpl viewMenuAction;
/** Always on top menu item. */
    private static JCheckBoxMenuItem alwaysOnTopMenuItem;
/** About help item. */
    private static ActionImpl aboutAction;

    private static void initMenuActions() {
        midletMenuAction = new ActionImpl(ToolkitResources.
                getString("MIDLET.MIDLET"),
                ToolkitResources.getString("MIDLET.MIDLET_SHORTCUT").charAt(0),
                ToolkitResources.getString("MIDLET.MIDLET_TOOLTIP"));
        eventGenAction = new ActionImpl(ToolkitResources.
                getString("MIDLET.EVENT_GEN"),
            ToolkitResources.getString("MIDLET.EVENT_GEN_SHORTCUT").charAt(0),
            ToolkitResources.getString("MIDLET.EVENT_GEN_TOOLTIP"));
        pauseAction = new ActionImpl(ToolkitResources.
                getString("MIDLET.PAUSE"),
                ToolkitResources.getString("MIDLET.PAUSE_SHORTCUT").charAt(0),
                ToolkitResources.getString("MIDLET.PAUSE_TOOLTIP"));
        resumeAction = new ActionImpl(ToolkitResources.
                getString("MIDLET.RESUME"),
            ToolkitResources.getString("MIDLET.RESUME_SHORTCUT").charAt(0),
            ToolkitResources.getString("MIDLET.RESUME_TOOLTIP"));
        currentAction = pauseAction;
        exitAction = new ActionImpl(ToolkitResources.
                getString("MIDLET.EXIT"),
            ToolkitResources.getString("MIDLET.EXIT_SHORTCUT").charAt(0),
            ToolkitResources.getString("MIDLET.EXIT_TOOLTIP"));
        helpMenuAction = new ActionImpl(ToolkitResources.
                getString("HELP"),
               ToolkitResources.getString("HELP_SHORTCUT").charAt(0),
               ToolkitResources.getString("HELP"));
        viewMenuAction = new ActionImpl(ToolkitResources.
                getString("VIEW.VIEW"),
            ToolkitResources.getString("VIEW.VIEW_SHORTCUT").charAt(0),
            ToolkitResources.getString("VIEW.VIEW_TOOLTIP"));
        alwaysOnTopMenuItem = new JCheckBoxMenuItem(
                new ActionImpl(ToolkitResources.
                        getString("VIEW.ALWAYS_ON_TOP"),
                ToolkitResources.getString("VIEW.ALWAYS_ON_TOP_SHORTCUT").charAt(0),
                ToolkitResources.getString("VIEW.ALWAYS_ON_TOP_TOOLTIP")));
    }

    static {
        WindowUtils.setLookAndFeel();
        initMenuActions();
    }

    static class EventGenListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            openEventGenUI();
        }
    }

    static class AlwaysOnTopListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The menu item's own check state decides always-on-top, so the item and the window
            // stay in step.
            frame.setAlwaysOnTop(((JCheckBoxMenuItem)e.getSource()).getState());
        }
    }

    static class pauseListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            injectPauseEvent(1);
        }
    }

    static class resumeListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            injectPauseEvent(2);
        }
    }

    static class exitListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            frame.exit();
        }
    }

    static class AboutListener
                implements ActionListener, MenuListener, Runnable {
        public void actionPerformed(ActionEvent e) {
            loadDialog();
            aboutDialog.setVisible(true);
        }

        public void menuCanceled(MenuEvent e) {
        }

        public void menuDeselected(MenuEvent e) {
        }

        /**
         * Opening the Help menu builds the dialog in the background, so the first click on About
         * is faster; loadDialog is synchronized so only one dialog is created.
         */
        public void menuSelected(MenuEvent e) {
            new Thread(this, "About Listener").start();
        }

        /**
         * The lock is this listener instance, so both paths are serialised only because setMenuBar
         * registers the same listener for both.
         */
        private synchronized void loadDialog() {
            if(aboutDialog == null) {
                aboutDialog = new AboutDialog(frame, isWebEmulator);
            }
        }

        public void run() {
            loadDialog();
        }

    }

    /**
     * Opens external event generator UI, if provided.
     */
    private static void openEventGenUI() {
        final JFrame window = ExternalEventGeneratorWin.getWindow();
        if(window == null) {
           return;
        }
        window.setTitle(frame.getTitle());
        WindowUtils.placeNextTo(window, frame);
        window.setVisible(true);
    }

    /** Inject PAUSE/RESUME events to device event manager. */
    public static void injectPauseEvent(int pauseResume) {
        // don't send pause/resume to web emulators
        if(isWebEmulator) {
            return;
        }
        // Requests for the state already in effect are dropped, so repeated pause or resume clicks
        // do not inject duplicate events or flip the menu twice.
        if(pauseResume != MIDLET_CURRENT_PAUSE_RESUME_STATE) {
            // The values 1 and 2 are passed through as given; 2 is the value that makes the device
            // view active again.
            EventBridge.injectEvent(11, pauseResume, 0, 0);
            deviceView.setActive(pauseResume == 2);
            frame.updateMenuBar(pauseResume);
        }
    }

    // Utility class for initial and final synchronization to make sure
    // the KVM has started and shut down properly.  We use simple semaphore
    // semantics: the "blocking" thread waits for a token to be returned by the
    // "owning" thread.
    private static class Semaphore {
        int state;

        Semaphore(int initstate) {
            state = initstate;
        }

        /**
         * Interrupts are swallowed so a waiter returns only after a matching signal; each signal
         * releases exactly one waitFor.
         */
        synchronized void waitFor() {
            while (state == 0) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                }
            }
            state--;
        }

        synchronized void signal() {
            state++;
            notifyAll();
        }
    }

    static class DeviceFrame extends javax.swing.JFrame {
        private JMenu midletMenu;
        private JMenu viewMenu;

        DeviceFrame(String title) {
            // this is needed so that the WindowListener introduced below is called
            setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    /* stateful wma emulator shutdown */
                    try {
                        Class  sbc = Class.forName("com.sun.kvem.midp.io.j2se.wma.client.WMAClientBridge");
                        
                        // The WMA client class is looked up by reflection so the window can close
                        // even when that class is absent; every lookup or invocation failure is
                        // ignored.
                        Boolean wl = (Boolean)((sbc.getMethod("getWeLaunchedServer", (Class [])null)).invoke(null, (Object[])null)); 
                        // A null return here throws NullPointerException, which the catch clauses
                        // below do not handle.
                        if (wl.booleanValue()) {
                            debug.println(2, "We launched it.");
                        }
                        debug.println(2, "Calling bridge to unregister from WMA server");
                        (sbc.getMethod("cleanupWMASupport", (Class [])null)).invoke(null, (Object[])null); 
                    } catch (ClassNotFoundException ne) {
                    } catch (NoSuchMethodException sm) {
                    } catch (IllegalAccessException ee) {
                    } catch (InvocationTargetException ie) {
                    }
                    debug.println(1, "Window closing");
                    // Event type 11 is the same type used for pause and resume, here with value 3;
                    // it asks the KVM to stop before the forced shutdown.
                    int[] eb = {11, 3, 0, 0};

                    DeviceEventManager.getInstance().queueEvent(eb);
                    ExternalEventGeneratorWin.terminate();
                    // Start a thread that goes away in a few seconds and then
                    // kills the KVM.
                    final Semaphore runDone = done;
                    new Thread("KVM Shutdown") {
                        public void run() {
                            try {
                                // This is the same 3000 ms as TIMEOUT; if the KVM has not finished
                                // by then, signalling done lets run go on to stopKVM.
                                Thread.sleep(3000);
                                debug.println(1,
                                              "Forcing the KVM to shut down");
                                runDone.signal();
                            } catch (InterruptedException ie) {
                                // ignore this
                            }
                        }
                    }.start();
                }

                public void windowOpened(WindowEvent e) {
                    new UCThread().start();
                }
            });

            if(isWebEmulator) {
                title = Device.getProperty("kvem.webemulator.frame.title");
            }

            setTitle(title);
            setMenuBar();

            String imagesPath = ToolkitDirs.LIB + "images" + File.separator;
            setIconImage(new ImageIcon(imagesPath + 
                    "emulator_16.png").getImage());
            deviceView = new EMDevice();
            addKeyListener(deviceView);

            addDeviceToFrame(this, deviceView);
            pack();


            if(isWebEmulator) {
                setLocation();
            } else {
                WindowUtils.place(this);
            }

            // These NAME values are what updateMenuBar compares against to choose the next action.
            pauseAction.putValue("NAME", "pause");
            resumeAction.putValue("NAME", "resume");
        }

        /**
         * Set location of the device window based on specified property value.
         */
        private void setLocation() {
            String align = Device.
                    getProperty("kvem.webemulator.frame.alignment");
            // With no alignment set, the frame keeps whatever position it had.
            if(align == null || align.trim().length() == 0) {
                return;
            }

            // Any alignment not listed below, including top_left, puts the frame 20 pixels from
            // the top-left corner.
            int x = 20;
            int y = 20;

            Dimension env = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension frame = getSize();

            if(align.equals("bottom_left")) {
                y = env.height - frame.height - 20;
            }

            if(align.equals("top_right")) {
                x = env.width - frame.width - 20;
            }

            if(align.equals("bottom_right")) {
                x = env.width - frame.width - 20;
                y = env.height - frame.height - 20;
            }

            if(align.equals("center")) {
                x = (env.width - frame.width) / 2;
                y = (env.height - frame.height) / 2;
            }

            if(align.equals("random")) {
                // The random offset spans the screen minus the frame and a 20-pixel margin on each
                // side; a frame larger than the screen gives a negative range.
                x = 20 + (int)(Math.round(Math.random() * 
                        (env.width - frame.width - 40)));
                y = 20 + (int)(Math.round(Math.random() * 
                        (env.height - frame.height - 40)));
            }

            setLocation(x, y);
        }

        static void addDeviceToFrame(final JFrame frame,
                                     final EMDevice deviceView) {
            final Dimension d = deviceView.getPreferredSize();
            // The panel reports the device's preferred size because a null layout gives no size of
            // its own, so pack() would shrink it.
            final JPanel panel = new JPanel() {
                public Dimension getPreferredSize() {
                  return d;
                }
            };
            panel.setLayout(null);
            panel.addKeyListener(deviceView);
            frame.getContentPane().setLayout(new BorderLayout());
            panel.add(deviceView);
            deviceView.setSize(d);
            deviceView.setLocation(0, 0);
            frame.getContentPane().add(panel, BorderLayout.CENTER);
            frame.setResizable(false);
        }


        /**
         * On Linux, packs a non-resizable frame while temporarily
         * making it resizable.
         */
        public void pack() {
            // On Linux a non-resizable frame is packed while briefly resizable; otherwise the
            // normal pack is used.
            if (IS_LINUX && !isResizable()) {
                packFix();
            } else {
                super.pack();
            }
        }

        /**
         * Disposes the about dialog and starts the window closing sequence.
         */
        public void exit() {
            // The About dialog is disposed first so it does not outlive the device window.
            if (aboutDialog != null) {
                aboutDialog.dispose();
            }
           // Going through processWindowEvent runs the same closing listener as the window's close
           // button.
           processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        }

        private void packFix() {
            setResizable(true);
            super.pack();
            setResizable(false);
        }

        private void setMenuBar() {
            JMenuBar menuBar = new JMenuBar();
            if(!isWebEmulator) {
                eventGenAction.addActionListener(new EventGenListener());
                // The event generator item is disabled when none of the configured class names
                // loads.
                if(numOfExtEventGenTabs() == 0) {
                    eventGenAction.setEnabled(false);
                }
                pauseAction.addActionListener(new pauseListener());
                resumeAction.addActionListener(new resumeListener());
                exitAction.addActionListener(new exitListener());
                midletMenu = new JMenu(midletMenuAction);
                midletMenu.add(eventGenAction);
                midletMenu.add(currentAction);
                midletMenu.addSeparator();
                midletMenu.add(exitAction);
                menuBar.add(midletMenu);
            }

            viewMenu = new JMenu(viewMenuAction);
            viewMenu.add(alwaysOnTopMenuItem);
            alwaysOnTopMenuItem.addActionListener(new AlwaysOnTopListener());
            menuBar.add(viewMenu);

            AboutListener lis = new AboutListener();
            aboutAction.addActionListener(lis);

            JMenu helpMenu = new JMenu(helpMenuAction);
            helpMenu.add(aboutAction);
            helpMenu.addMenuListener(lis);
            menuBar.add(helpMenu);

            // When the incoming-call exclude property is true, the frame shows no menu bar at all.
            if(!Resources.getResources().getBoolean(INCOMING_EXLUDE, false)) {
                setJMenuBar(menuBar);
            }
        }

        private void updateMenuBar(int state) {
            // The menu entry is swapped by reading the current action's name, not the state
            // argument, so the NAME values set in the DeviceFrame constructor must stay "pause"
            // and "resume".
            MIDLET_CURRENT_PAUSE_RESUME_STATE = state;
            if(((String)currentAction.getValue("NAME")).equals("pause")) {
                currentAction = resumeAction;
            } else {
                currentAction = pauseAction;
            }

            // Index 1 is the pause/resume item because setMenuBar adds the event generator item
            // first; this throws for web emulators, whose frame has no midlet menu.
            midletMenu.remove(1);
            midletMenu.insert(currentAction, 1);
        }

        /**
         * Returns a number of external event generator tabs,
         * specified in configuration properties.
         */
        private int numOfExtEventGenTabs() {
            Class extEventUIClass = null;
            EventGenUI extEventUIObj = null;
            int numExtEventGens = 0;

            final String extEventUIClassNames =
                    Resources.getResources().
                            getProperty("com.sun.kvem.event_ui");
            if (extEventUIClassNames != null) {
                final StringTokenizer toks =
                        new StringTokenizer(extEventUIClassNames);

                while(toks.hasMoreTokens()) {
                    String extEventUIClassName = toks.nextToken();
                    if (extEventUIClassName == null
                            || extEventUIClassName.length() == 0) {
                        continue;
                    }

                    try {
                        // Classes are only loaded, not initialised, so counting them runs none of
                        // their code; a class that fails to load is left out of the count.
                        extEventUIClass = Class.forName(
                                extEventUIClassName.trim(),
                                false,
                                getClass().getClassLoader()
                        );
                        numExtEventGens++;
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
            return numExtEventGens;
        }

    }

    /** Returned value from the KVM. */
    private static int rc = 0;

    /**
     * Object used for communication of completion among threads, give us
     * clean shutdown.
     */
    private static Semaphore done = new Semaphore(0);

    class KVMInterface implements KVMDeviceInterface {
        /**
         * Starts the window
         */
        public void initializeWindowSystem() {
            // create window
            debug.println(1, "Open window");
            /*
             * this call will allow repaints of the Device window.
             * Before that we don't want the device window to be painted since
             * nothing interesting will be shown there - just the traffic light
             */
            deviceView.setActive(true);
            // Moving to state 2 sends event 3 on the way up; this marks that the KVM window system
            // has started.
            setProgramState(2);

            // Initialize text manager
            TextManager.getInstance();
        }

        /**
         * closes window for device
         */
        public void finalizeWindowSystem() {
            debug.println(1, "Close window");
            frame.setVisible(false);
            frame.dispose();
            // Bridges are cleaned only after the frame is disposed.
            cleanBridges();
        }

        /**
         * Cleans bridge classes before proceeding.
         */
        private void cleanBridges() {
            debug.println(1, "Cleaning up bridge classes");
            MediaBridge.cleanBridge();
            DeviceBridge.cleanBridge();
            // A run that ends without its window closing also leaves the WMA server.
            WMAClientBridge.cleanupWMASupport();
        }
    }

    private final static Debug debug = Debug.create(MIDP.class);

    private int programState = 0;
    private final static int STATE_INIT = 0, STATE_IN_SESSION = 1,
                             STATE_IN_EXECUTION = 2, STATE_IN_MIDLET = 3;

    private EventMulticaster multicaster = new EventMulticaster();

    /**
     * This starts at 2, the resumed state, so the first resume request is ignored until a pause
     * has been sent.
     */
    private static int MIDLET_CURRENT_PAUSE_RESUME_STATE = 2;
    public static abstract class StorageManager {
        public static final String LOCK_FILE_NAME = "in.use";
        public static final String STATELESS_DIR_PREFIX = "temp.";
        StorageManager() {
        }

        abstract void cleanup();

        /**
         * Removes all stateless directories, and the lock files
         * from the remaining (stateful) directories.
         */
        public static void cleanupAll() {
            debug.println(2, "Cleaning all storage directories...");
            File appdb = new File(ToolkitDirs.APPDB);
            String[] dirs = appdb.list();
            // list() returns null when the directory is missing or unreadable, and the loop then
            // throws.
            for(int i = 0; i < dirs.length; i++) {
                String item = dirs[i];
                File itemdir = new File(appdb, item);
                if(itemdir.isDirectory()) {
                    if(item.startsWith(STATELESS_DIR_PREFIX)) {
                        // zap it
                        debug.println(2, "removing stateless dir " + 
                                item);
                        // Directories whose names start with the stateless prefix are deleted,
                        // while any other directory only loses its lock, so stateful data
                        // survives.
                        FileUtils.deleteDir(itemdir);
                        itemdir.delete();
                    } else {
                        // might be stateful; zap the lock file.
                        File lockFile = new File(itemdir, LOCK_FILE_NAME);
                        if(lockFile.delete()) {
                            debug.println(2, 
                                    "removed lock file from directory " + item);
                        }
                    }
                }
            }
        }
    }

    // cleaning up a stateful storage directory just means removing 
    // the lock file.
    static class StatefulStorageManager extends StorageManager {
        private String lockFileName;
        StatefulStorageManager(String lockFileName) {
            debug.println(2, 
                    "making StatefulStorageManager on lockFile " + lockFileName);
            this.lockFileName = lockFileName;
        }

        void cleanup() {
            File lockFile = new File(lockFileName);
            if(lockFile.delete()) {
                debug.println(2, "removed statful lock " + 
                        lockFileName);
            } else {
                debug.println(2, "Failed to remove lock " + 
                        lockFileName);
            }
        }
    }

    // cleaning up a stateless storage directory means deleting it.
    static class StatelessStorageManager extends StorageManager {
        private boolean deleteOnExit;
        private String storageDirName;
        StatelessStorageManager(String storageDirName, boolean deleteOnExit) {
            this.deleteOnExit = deleteOnExit;
            debug.println(2, 
                "making StatelessStorageManager for temporary storage dir " + 
                storageDirName);
            this.storageDirName = storageDirName;
        }

        void cleanup() {
            if(!deleteOnExit) {
                return;
            }
            boolean removed = FileUtils.deleteDir(new File(storageDirName));
            if(removed) {
                debug.println(2, 
                              "removed stateless directory " + storageDirName);
            } else {
            debug.println(2, 
                "Failed to remove stateless directory " + storageDirName);
            }
        }
    }

    /*
     * If we're using a user-specified storage root, we shouldn't do
     * cleanup since we're probably sharing the directory with
     * someone else.
     */
    static class UserSpecifiedStorageManager extends StorageManager {
        UserSpecifiedStorageManager() {
            debug.println(2, "making UserSpecifiedStorageManager");
        }

        void cleanup() {
            debug.println(2, 
                "cleanup for UserSpecifiedStorageManager, doing nothing.");
        }
    }

    private void createExtensions(Properties p) {

        // Boolean.valueOf on a missing property returns false.
        boolean profEnabled = Boolean.valueOf(p.getProperty("kvem.profiler.enable"));
        if (profEnabled) {
            try {
                File profFile = File.createTempFile("jprof", ".prf");
                profFile.deleteOnExit();
                // The temporary file's path is stored in the shared properties so
                // prepareWrapperArgv can pass it to the KVM later.
                p.setProperty("kvem.profiler.outfile", profFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("Profiler error: Temporary file could not be created");
            }
        }

        ModuleFinder finder =
                new ModuleFinder(this.getClass().getClassLoader());
        DefaultExtensionManager xm = new DefaultExtensionManager();
        // The extension manager is registered before the first state event, so modules receive the
        // session start.
        multicaster.addEmulatorListener(xm.getEventMulticaster());

        ExtensionModule[] modules = finder.createModules(xm);
        for (int i = 0; i < modules.length; i++) {
            modules[i].setProperties(p);
        }
    }

    /**
     * Runs the emulator and the KVM in the environment.
     * <P>
     * Note: a call to this method will be complete when the KVM ends.
     *
     * @param p0 properties used for running the KVM; the KVM executable
     *          is taken from the "kvm.executable.path" property and the
     *          frame title from "kvem.device.name".
     *
     * @param argv command-line arguments
     * @return return code from KVM
     */
    public int run(Properties p0, final String[] argv) {
        /*
         * Clearly about to start a memory intensive process, we
         * may as well clear out unused memory now.
         */
        Runtime.getRuntime().gc();
        debug.println(2, "{0} KBytes free memory",
                      (int)(Runtime.getRuntime().freeMemory() / 1024));
        debug.println(1, "Running the emulator");
        debug.println(3, "Properties = {0}", p0);

        createExtensions(p0);

        // This runs before isWebEmulator is read, so state listeners are notified before the frame
        // exists.
        setProgramState(STATE_IN_SESSION);

        // Each run's frame gets menu actions of its own (the frame adds its listeners to them).
        initMenuActions();
        MIDLET_CURRENT_PAUSE_RESUME_STATE = 2;

        // Prepare the hook to get window system start event from the KVM.
        KVMBridge.getBridge().setKVMDeviceInterface(new KVMInterface());

        Device.setProperties(p0);
        isWebEmulator = Device.getBooleanProperty("kvem.webemulator", false);

        if(isWebEmulator) {
            aboutAction = new ActionImpl(ToolkitResources.
                    getString("WEBEMUL_ABOUT"), ToolkitResources.
                            getString("ABOUT_SHORTCUT").charAt(0),
                            ToolkitResources.
                            getString("WEBEMUL_ABOUT"));
        } else {
            aboutAction = new ActionImpl(ToolkitResources.
                    getString("EMULATOR_ABOUT"), ToolkitResources.
                            getString("ABOUT_SHORTCUT").charAt(0),
                            ToolkitResources.
                            getString("EMULATOR_ABOUT"));
        }

        final Properties p = p0;

        // Find the KVM executable
        String kvmExePropStr = p.getProperty("kvm.executable.path");
        final String kvm_executable = DevicePropertyManager.
                getResourceFile(p, kvmExePropStr).toString();

        String name = "KVM Executor"; // debug use only

        // An earlier run in this VM may have left a signal (its forced shutdown after the KVM
        // had ended).
        done = new Semaphore(0);

        final Thread t = new Thread(name) {
            public void run() {
                 debug.println(4, "argv = {0}", argv);

                // Add the KVM -trace flags according to the
                // properties.
                final String[] xArgv = addTracingFlags(argv);
                debug.println(4, "xArgv = {0}", xArgv);

                // Prepare KVM wrapper argv (before the class name or jar file arg)
                final String[] wrapperArgv = prepareWrapperArgv(p);
                debug.println(4, "wrapperArgv = {0}", hideProxyCredentials(wrapperArgv));

                final String[] args = StringArrayUtils.concatenate(
                        wrapperArgv, xArgv);
                debug.println(1, "Running the KVM, argv = {0}", hideProxyCredentials(args));

                rc = KVMBridge.getBridge().runKVM(kvm_executable, args);
                debug.println(1, "KVM returned {0}", rc);
                // Both a normal KVM exit and the forced shutdown timer signal done, so run stops
                // waiting on whichever comes first.
                done.signal();
            }
        };

        /*
         * Create the frame and start the KVM thread while holding
         * the bridge's lime lock.
         */
        synchronized (KVMBridge.getBridge().getLimeLock()) {
            String title = p.getProperty("kvem.device.name");
            frame = new DeviceFrame(title);
            t.start();
        }

        debug.println(1, "Waiting for the application to end");

        String jamMode = p.getProperty("jammode", "");

        debug.println(4, "JAM mode = {0}", jamMode);
        // For the jammodes list, storageNames and remove the window stays hidden, since these runs
        // only print information or change storage.
        if (!jamMode.equals("list") &&
            !jamMode.equals("storageNames") && 
            !jamMode.equals("remove"))
        {
            frame.setVisible(true);  // show after installation
            deviceView.requestFocus();
        }

        // This blocks until the KVM thread ends or the forced shutdown fires; the code after it
        // depends on the KVM being finished.
        done.waitFor();

        debug.println(1, "Closing down");
        KVMBridge.getBridge().stopKVM();

        frame.setVisible(false);  // hide the Window
        setProgramState(STATE_INIT);

        ExternalEventGeneratorWin.terminate();
        frame.dispose();

	// storageManager is set in prepareWrapperArgv, which runs on the KVM thread, so by this point
	// it has already been assigned.
	storageManager.cleanup();

        // we may as well make the system run the finalizers now.
        Runtime.getRuntime().gc();

        // we need to wait here for bridges to clean their objects
        ModulesRegistry.waitForExit();
        return rc;
    }

    /**
     * Returns a copy of the arguments with the proxy credentials masked,
     * for logging.
     */
    private static String[] hideProxyCredentials(String[] args) {
        if (args == null) {
            return null;
        }
        // The prefix must match the proxy authentication flag built in prepareWrapperArgv, or the
        // credentials appear in the log.
        final String authPrefix = "-Dcom.sun.midp.io.http.proxy_authentication=";
        // Cloning keeps the real argument array intact, so the KVM still receives the credentials.
        String[] shown = args.clone();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] != null && shown[i].startsWith(authPrefix)) {
                shown[i] = authPrefix + "****";
            }
        }
        return shown;
    }

    /**
     * Appends the KVM tracing flags whose properties are enabled.
     * @param args the arguments to start the KVM with
     * @return KVM arguments extended with tracing flags.
     */
    private String[] addTracingFlags(String[] args) {
        /* Tracing flags to be passed to the KVM. */
        final String[][] argSpec = {
            { "kvem.trace.allocation", "-tracememoryallocation" },
            { "kvem.trace.gc", "-tracegarbagecollection" },
            { "kvem.trace.gc.verbose", "-tracegarbagecollectionverbose" },
            { "kvem.trace.class", "-traceclassloading" },
            { "kvem.trace.class.verbose", "-traceclassloadingverbose" },
            { "kvem.trace.verifier", "-traceverifier" },
            { "kvem.trace.stackmaps", "-tracestackmaps" },
            { "kvem.trace.bytecodes", "-tracebytecodes" },
            { "kvem.trace.calls", "-tracemethodcalls" },
            { "kvem.trace.calls.verbose", "-tracemethodcallsverbose" },
            { "kvem.trace.frames", "-traceframes" },
            { "kvem.trace.stackchunks", "-tracestackchunks" },
            { "kvem.trace.exceptions", "-traceexceptions" },
            { "kvem.trace.events", "-traceevents" },
            { "kvem.trace.threading", "-tracethreading" },
            { "kvem.trace.monitors", "-tracemonitors" },
            { "kvem.trace.networking", "-tracenetworking" },
            { "kvem.trace.all", "-traceall" }
        };
        // The trace flags are added in argSpec order after the caller's arguments; the input array
        // is not modified.
        List argsList = new ArrayList(Arrays.asList(args));
        for (int i = 0; i < argSpec.length; i++) {
            boolean set = Device.getBooleanProperty(argSpec[i][0], false);
            if(set) {
                argsList.add(argSpec[i][1]);
            }
        }

        return (String[])(argsList.toArray(new String[argsList.size()]));
    }

    /**
     * <P>Prepares argv array for wrapper options before the actual midlet/jar file argument
     * @param p properties used for running the KVM
     * @return a wrapper argv array 
     */
    private String[] prepareWrapperArgv(Properties p) {   
        // Add EventHandler class specification argument
        MIDPKeyboardHandler kh = (MIDPKeyboardHandler)KeyboardManager.getInstance().getKeyboardHandler();

        String[] eventHandlerArgs = new String[] {
                    "-Dcom.sun.midp.lcdui.eventHandler="+
                    "com.sun.midp.lcdui.EmulEventHandler",
                    
                    "-Dcom.sun.midp.lcdui.inputMethodHandler="+ 
                    kh.getInputMethodHandlerClassName()
                };
        
                
        // Note: List preserves the order of elements
        List argsList = new LinkedList(Arrays.asList(eventHandlerArgs));
        
        // Add proxy host and port arguments if proxy is enabled
        boolean useProxy = Boolean.valueOf(p.getProperty("proxy.use")).booleanValue();
        String proxyHost = p.getProperty("http.proxyHost", System.getProperty("http.proxyHost"));
        String proxyPort = p.getProperty("http.proxyPort", System.getProperty("http.proxyPort"));
        if(useProxy && proxyHost != null && !(proxyHost.equals(""))) {
            // proxyPort may be null when no port property exists; the host is then passed alone.
            argsList.add("-Dcom.sun.midp.io.http.proxy=" + proxyHost.trim() + (proxyPort == null ? "" : ":" + proxyPort.trim()));
        }

        String httpsProxyHost = p.getProperty("https.proxyHost", System.getProperty("https.proxyHost"));
        String httpsProxyPort = p.getProperty("https.proxyPort", System.getProperty("https.proxyPort"));
        if(useProxy && httpsProxyHost != null && !(httpsProxyHost.equals(""))) {
          argsList.add("-Dmicroedition.http_proxy=" + httpsProxyHost.trim() + (httpsProxyPort == null ? "" : ":" + httpsProxyPort.trim()));
        }

	// Add proxy authentication argument if user selected the checkbox
        boolean proxyAuthentication = Boolean.valueOf(p.getProperty("proxy.authentication")).booleanValue();
        debug.println(3, "Proxy Authentication is {0}", Boolean.valueOf(proxyAuthentication));

        // only provide proxy values if user checked the check box.
        if(useProxy && proxyAuthentication) {
            String uname = p.getProperty("proxy.userName");
            String pw = p.getProperty("proxy.password");
            String proxyAuth = uname + ":" + pw;
            argsList.add("-Dcom.sun.midp.io.http.proxy_authentication=" + proxyAuth);
        }

        // Add use chunks argument depends on what version of http was selected in appmgr
        // default is chunking allowed (http version = HTTP/1.1)
        String version = p.getProperty("http.version", "HTTP/1.1").trim();
        // version comes from trim() on a non-null default, so the null check never fails; an empty
        // http.version skips the chunking, persistence and platform flags.
        if((version != null) && !(version.equals(""))) {
            if(version.equals("HTTP/1.0")) {
                argsList.add("-Dcom.sun.midp.io.http.use_chunks=false");
            } else if(version.equals("HTTP/1.1")) {
                argsList.add("-Dcom.sun.midp.io.http.use_chunks=true");
            } else {
                System.out.println("Unsupported HTTP version - " + version + ". Using default.");
            }

            // force_non_persistent is true (connection:close) if a proxy
            // host is set or if HTTP version is 1.0,
            // else it is false (connection:keep-alive).
            boolean isSomeProxyProperty = (proxyHost != null && !(proxyHost.equals(""))) ;
            isSomeProxyProperty = isSomeProxyProperty || (httpsProxyHost != null && !(httpsProxyHost.equals(""))) ;
            boolean isHttp10 = version.equals("HTTP/1.0") ;
            if ( isSomeProxyProperty || isHttp10 ) {
                argsList.add("-Dcom.sun.midp.io.http.force_non_persistent=true");
            } else {
                argsList.add("-Dcom.sun.midp.io.http.force_non_persistent=false");
            }

	    String platform = Device.getProperty("microedition.platform");
            if(platform != null) {
	        argsList.add("-Dmicroedition.platform=" + platform);
            }

        }

        // Add heap size 
        String heapsize = p.getProperty("heap.size");
        if((heapsize != null) && !(heapsize.equals(""))) {
            argsList.add("-heapsize");
            argsList.add(heapsize + "kB");
        }

        String jammode = p.getProperty("jammode");
        // Monitor and profiler flags are added only when jammode is present and empty, meaning a
        // plain run; a missing jammode property does not qualify.
        if("".equals(jammode)) {

            // Add KVM monitor flags if enabled
            boolean memMon = Boolean.valueOf(p.getProperty("kvem.memory.monitor.enable"));
            if(memMon) {
                argsList.add("-monitormemory");
            }

            // Add KVM profiler flags if enabled
            boolean profEnabled = Boolean.valueOf(p.getProperty("kvem.profiler.enable"));
            if(profEnabled) {
                String proffile = p.getProperty("kvem.profiler.outfile");
                if((proffile != null) && !proffile.equals("")) {
                    argsList.add("-jprof");
                    argsList.add(proffile);
                }
            }
        }

        String paymentTransactionsLimit = p.getProperty("payment.transactions.limit");
        if(paymentTransactionsLimit != null &&
                paymentTransactionsLimit.length() > 0) {
            argsList.add("-Dpayment.transactions.limit=" + paymentTransactionsLimit);
        }
        String paymentMcc = p.getProperty("payment.mcc");
        if(paymentMcc != null &&
                paymentMcc.length() > 0) {
            argsList.add("-Dpayment.mcc=" + paymentMcc);
        }
        String paymentMnc = p.getProperty("payment.mnc");
        if(paymentMnc != null &&
                paymentMnc.length() > 0) {
            argsList.add("-Dpayment.mnc=" + paymentMnc);
        }

        // Add additional SIP related properties
        final String sipAddr = p.getProperty("sip.address");
        if (sipAddr != null && sipAddr.length() > 0) {
            argsList.add("-Dsip.address=" + sipAddr);
        }
        final String sipDispName = p.getProperty("sip.display.name");
        if (sipDispName != null && sipDispName.length() > 0) {
            argsList.add("-Dsip.display.name=" + sipDispName);
        }

        // http url to use in testing if it was specified
        final String httpURL = p.getProperty("http.url");
        // Only plain http URLs are forwarded here; any other scheme is dropped without a message.
        if (httpURL != null && httpURL.startsWith("http://")) {
            argsList.add("-Dhttp.url=" + httpURL);
        }

        // https url to use in testing if it was specified
        final String httpsURL = p.getProperty("https.url");
        if (httpsURL != null && httpsURL.startsWith("https://")) {
            argsList.add("-Dhttps.url=" + httpsURL);
        }

        // a jammode url is passed on as the ams.url property.
        
        if(jammode != null && jammode.startsWith("http://")) {
            argsList.add("-Dams.url=" + jammode);
        }

        // Add the flag specifying storage root. To determine where the
        // storage root should point at, we need a property mapping to a
        // subdirectory of the total storage.dir, so find, or make up,
        // this directory. 
        String pathToStorageRoot;
        String storageRoot = p.getProperty("storage.root");
        // With no user root, the device name chooses the shared directory; a user-given root is
        // taken as relative to APPDB and is never cleaned up.
        if(storageRoot == null || storageRoot.trim().equals("")) {
            // no storage root specified by user, use a single global
            // stateful directory named after this device, creating a new
            // stateless one if needed.
            String nat = p.getProperty("kvem.device.name");
            pathToStorageRoot = manageStorage(nat);
            // The resolved root is written back into the properties, so later readers see the
            // absolute path rather than an empty value.
            p.setProperty("storage.root", pathToStorageRoot);
        } else { // the user specified a storage root
            pathToStorageRoot = ToolkitDirs.APPDB + storageRoot;
            p.setProperty("storage.root", pathToStorageRoot);
            storageManager = new UserSpecifiedStorageManager();
        }
        argsList.add("-Dsystem.storage_root=" + pathToStorageRoot);

        argsList.add("-Dsystem.default_storage="+ToolkitDirs.APPDB);

        System.out.println(
                MessageFormat.format(
                ToolkitResources.getString("USING_STORAGE_ROOT"),
                pathToStorageRoot));

        // Tell the PIM bridge about the storage root.
        PIMBridge.setStorageRoot(pathToStorageRoot);

        ensureRootFileSystemExists(pathToStorageRoot);
        String storageSize = p.getProperty("storage.size");
        if((storageSize != null) && !(storageSize.equals(""))) {
            try {
                int dirSize = Integer.parseInt(storageSize);
                // storage.size is given in kilobytes and sent in bytes; 100 becomes jam_space
                // 102400. A value that cannot be parsed adds no flag.
                argsList.add("-Dsystem.jam_space=" + 1024 * dirSize);
            } catch (NumberFormatException nfe) {
                // ignore
            }
        }

        Locale myLocale = Locale.getDefault();
        debug.println(3, "Default locale is {0}", myLocale);
        String defaultLocale = myLocale.toString();
        defaultLocale = Resources.getResources().getProperty("microedition.locale", defaultLocale);
        debug.println(3, "KTools locale is {0}", defaultLocale);
        defaultLocale = p.getProperty("microedition.locale", defaultLocale);
        // The Java locale form en_US becomes the MIDP form en-US.
        defaultLocale = defaultLocale.replace('_', '-');
        argsList.add("-Dmicroedition.locale=" + defaultLocale);

        // A one-byte stream exists only so an InputStreamReader can report the platform default
        // encoding; none of its bytes are read.
        byte[] noBytes = new byte[1];
        ByteArrayInputStream nobais = new ByteArrayInputStream(noBytes);
        String javaEncoding = new InputStreamReader(nobais).getEncoding();
        debug.println(3, "Default encoding is {0}", javaEncoding);
        String defaultEncoding = Resources.getResources().getProperty("microedition.encoding", javaEncoding);
        debug.println(3, "KTools encoding is {0}", defaultEncoding);
        String microeditionEncoding = p.getProperty("microedition.encoding",
                defaultEncoding);
        if(microeditionEncoding != null) {
            argsList.add("-Dmicroedition.encoding=" + microeditionEncoding);
        }

        argsList.add("-Dmmapi_enabled=true");

        // The security domain is passed on unless the jammode starts
        // with http, empty or run.
        String secDomain;
        debug.println(3, "make sure jamMode is {0}", jammode);
        secDomain = p.getProperty("security.domain");
        debug.println(3, "Security domain is {0}", secDomain);

        // startsWith("http") also matches https URLs and any jammode that begins with "http".
        boolean dontAppendDomain =
            jammode != null &&
             (jammode.startsWith("http") ||
              jammode.startsWith("empty") ||
              jammode.startsWith("run"));

        if(secDomain != null && 
           !secDomain.equals("") && 
           !dontAppendDomain) {
            argsList.add("-domain");
            argsList.add(secDomain);
        }

        String phoneNumber = p.getProperty("wma.client.phoneNumber");
        if(phoneNumber != null && phoneNumber.length() > 0) {
            argsList.add("-Dwma.client.phoneNumber=" + phoneNumber);
        }

        argsList.add("-Dfile.separator="+File.separatorChar);
        
        String slot0Port = p.getProperty("satsa.slot.0.port");
        String slot1Port = p.getProperty("satsa.slot.1.port");
        
        String serverName = p.getProperty("satsa.card.host");
        if((serverName == null) || "".equals(serverName.trim())) {
            serverName = "localhost";
        }

        if((slot0Port != null && slot0Port.length() > 0) ||
           (slot1Port != null && slot1Port.length() > 0) ) {
            // A port that was not set appears as "null" in this host list.
            argsList.add("-Dcom.sun.midp.io.j2me.apdu.hostsandports="+
                         serverName+":"+slot0Port+","+serverName+":"+slot1Port);
        }

        String simulatorType = p.getProperty("satsa.simulator.type", "cref");
        String simpresent = p.getProperty("satsa.sim.present", "true");

        argsList.add("-Dcom.sun.midp.io.j2me.apdu.simulatortype="+simulatorType);
        argsList.add("-Dcom.sun.midp.io.j2me.apdu.simpresent="+simpresent);

        argsList.add("-Dcom.sun.midp.installer.checkJarPermissions="+
                     Resources.getResources().getProperty(
                       "com.sun.midp.installer.checkJarPermissions", "false"));

        // Passing eventHandlerArgs to toArray only reuses it when exactly two arguments were
        // collected; since the list always gets more entries, a new array of the list's size is
        // returned and the input array is left unchanged.
        return (String[])(argsList.toArray(eventHandlerArgs));
    }

    /**
     * Set program state.
     * @param state new program state
     */
    private void setProgramState(int state) {
        // State events must be sent in sequence, so a jump of more than one level recurses through
        // each intermediate state; going from 0 to 2 sends 1 and then 3.
        if(state > programState) {
            // increasing
            if(state - programState > 1) { // step one state at a time
                setProgramState(programState + 1);
                setProgramState(state);
                return;
            }

            switch (state) {
                case STATE_IN_SESSION:
                    sendStateEvent(1);
                    break;

                case STATE_IN_EXECUTION:
                    sendStateEvent(3);
                    break;

                case STATE_IN_MIDLET:
                    sendStateEvent(5);
            }
        } else if(programState > state) {
            // decreasing
            if(programState - state > 1) {
                // step one state at a time
                setProgramState(programState - 1);
                setProgramState(state);
                return;
            }

            switch (state) {
            case STATE_INIT:
                sendStateEvent(2);
                break;

            case STATE_IN_SESSION:
                sendStateEvent(4);
                break;

            case STATE_IN_EXECUTION:
                sendStateEvent(6);
                break;
            }
        }

        // This is reached only after the single-step case, because the recursive branches return
        // early and each inner call has already stored its own state.
        programState = state;
    }

    private void storeCounterValue(File lockFile, int value)
            throws IOException {
        FileOutputStream os = new FileOutputStream(lockFile);
        // OutputStream.write(int) keeps only the low eight bits, so the visitor counter wraps
        // after 255; for example, a stored 255 plus one is written as 0.
        os.write(value);
        os.close();
    }

    /**
     * Sets up the storage directory for the given device and returns
     * its absolute path; a temporary (stateless) directory is used if
     * the device directory is already in use.
     */
    private String manageStorage(String nat) {
        String rootdir = nat;
        // The device name is joined directly to APPDB, so APPDB must end with a separator.
        String jadDirs = ToolkitDirs.APPDB + rootdir;
        File adirs = new File(jadDirs);
        adirs.mkdir();

        String lockFileName = jadDirs + File.separator + StorageManager.LOCK_FILE_NAME;
        File lockFile = new File(lockFileName);
        try {
            // createNewFile is atomic, so when two emulators race for the same device directory
            // only one of them gets the stateful directory.
            if(lockFile.createNewFile()) {
                /*
                 * We created the lock file ourselves, so
                 * we will be the only one in. Initialize the
                 * counter to zero.
                 */
                storageManager = new StatefulStorageManager(lockFileName);
                storeCounterValue(lockFile, 0);
                // The lock is also removed at JVM exit, so the directory is released even if the
                // cleanup at the end of run is never reached.
                lockFile.deleteOnExit();
            } else { // someone else is in the directory
                int counterValue;
                FileInputStream is = new FileInputStream(lockFile);
                // The counter is the first byte of the lock file, so read() returns 0 to 255, or
                // -1 when the file is empty.
                if((counterValue = is.read()) != -1) {
                    // Each later visitor raises the count, which makes the temporary directory
                    // name unique per visit; with a stored 2 and a device named "Phone", the
                    // directory becomes "temp.Phone3".
                    counterValue++;
                    storeCounterValue(lockFile, counterValue);
                } else {
                    // couldn't read the contents of the counter file,
                    // just assume we're the only visitor.
                    counterValue = 0;
                }

                is.close();
                /*
                 * Someone else was there. Now create a temporary directory
                 * where we will store the things we get. trash
                 * the temporary directory when we shut down, so we don't
                 * litter the user's computer.
                 */
                 String tempDirName = StorageManager.STATELESS_DIR_PREFIX + nat + 
                                      String.valueOf(counterValue);
                 String tempDir = ToolkitDirs.APPDB + tempDirName;
                 // mkdir returns false when the directory already exists, and the manager is then
                 // built with deleteOnExit false, so a directory this run did not create is never
                 // deleted.
                 boolean created = new File(tempDir).mkdir();

                 storageManager = 
                     new StatelessStorageManager(tempDir, created);
                 rootdir = tempDirName;
           }
        } catch (IOException ioe) {
            debug.exception(1, ioe);
            if(storageManager == null) {
                storageManager = new UserSpecifiedStorageManager();
            }
        }

    // When the directory is shared, rootdir names the temporary directory; otherwise it is the
    // device directory.
    File rootdirFile = new File(ToolkitDirs.APPDB + rootdir);
    return rootdirFile.getAbsolutePath();
    }

    /**
     * Sends events indicating emulator state changes.
     * @param type the state event type
     */
    private void sendStateEvent(int type) {
        EmulatorEvent event = new EmulatorEvent(this, type);
        multicaster.dispatchEvent(event);
    }

    private void ensureRootFileSystemExists(String pathToStorageRoot) {
        File fileSystemRoot = new File(pathToStorageRoot +
                                       File.separator +
                                       "filesystem");
        String[] contents = fileSystemRoot.list();

        // A missing directory also gives null from list(), so the default tree is created only
        // when the filesystem root is empty or absent.
        if ((contents == null) || (contents.length == 0)) {
            File d1 = new File(fileSystemRoot, dirsName);
            d1.mkdirs();
        }
    }

    private static String dirsName = "root1";
    static {
        // Because the test is > 0, a match at index 0 is not counted; a non-negative result is
        // what shows the jar name is present.
        if(ApiSettings.getInstance().getAPIs().indexOf("jsr234.jar") > 0) {
            dirsName = dirsName.concat(File.separator + "photos");
        }
    }

    private static class UCThread extends Thread {

        UCThread() {
            // Minimum priority keeps the update check from competing with the emulator UI.
            setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
            try {
                    String ucEnable = System.getProperty("uc.enable");
                    String ucURL = System.getProperty("uc.url");
                    if(null == ucEnable || ucEnable.equalsIgnoreCase("false") ||
                        null == ucURL || 0 == ucURL.length()) {
                        return;
                    }

                    String ucDelayStr = System.getProperty("uc.delay");
                    if (null == ucDelayStr || 0 == ucDelayStr.length()) {
                        return;
                    }

                    long ucDelay = 0;
                    try {
                        // uc.delay is in minutes; 60 becomes 3,600,000 ms. A value that cannot be
                        // parsed falls back to 14 days.
                        ucDelay = Long.parseLong(ucDelayStr) * 1000*60; // in minutes;
                    } catch (NumberFormatException e) {
                        // 14*24*60 minutes times 60000 ms equals 1,209,600,000 ms.
                        ucDelay = (long)(14*24*60)*(60*1000); // default = 2 weeks;
                    }

                    Class ucClass = Class.forName("com.sun.kvem.environment.UpdateCentreImpl");

                    String curVersion = ToolkitResources.getString("VERSION_STRING");
                    final String home = ToolkitDirs.USER_HOME;
                    final File homeDir = new File(home);
                    if(!homeDir.exists() && !homeDir.mkdir()) {
                        throw new IOException("Can't create: \"" +
                                              homeDir.getAbsolutePath() + "\"");
                    }

                    Object uc = ucClass.getMethod("create",
                                                      new Class[] {String.class, long.class, String.class, String.class, String.class}).
                                        invoke(null, new Object[] {ucURL, Long.valueOf(ucDelay), curVersion, home, ".stmp"});

                    if (((UpdateCentre)uc).hasTimeElapsed()) {
                        String uid = ((UpdateCentre)uc).getUID();
                        // A missing or invalid stored UID is replaced by a freshly created one.
                        if(uid == null || (uid != null && !Utils.isUIDValid(uid))) {
                            uid = Utils.createUID();
                            debug.println(3, "Generated new UID: {0}", uid);
                            ((UpdateCentre)uc).setUID(uid);
                        }

                        debug.println(3, "UC starting ...");
                        ((UpdateCentre)uc).updateTimestamp(uid);

                        // Check version
                        String os = java.lang.System.getProperty("os.name");
                        String VER_TAG;
                        String URL_TAG;

                        if (null != os && os.toLowerCase().contains("windows")) {
                            VER_TAG = "version-win32";
                            URL_TAG = "url-win32";
                        } else {
                            VER_TAG = "version-linux";
                            URL_TAG = "url-linux";
                        }

                        String newVersion = ((UpdateCentre)uc).getUpdateProperty(VER_TAG);
                        String url = ((UpdateCentre)uc).getUpdateProperty(URL_TAG);
                        // A null version property throws, and the catch below reports that as "UC
                        // failed".
                        if (!newVersion.equals(curVersion)) {
                            System.out.println(ToolkitResources.
                                format("UC_NEW_VERSION_AVAILABLE", new Object[] {newVersion, url}));
                        } else {
                            debug.println(2, "No new version available.");
                        }

                        debug.println(3, "UC done.");
                    }
                }
                catch (Throwable t) {
                    debug.println(3, "UC failed.");
                    debug.exception(4, t);
                }
        }
    }

}
