/*
 * Builds and runs the toolbar's Swing window. Its menus and buttons carry action commands that an
 * ActionReflector turns into calls on ActionHandler; a console shows System.out and System.err,
 * and a status bar holds a progress bar. Project actions stay disabled until a project is created
 * or opened, because every project path is derived from projectName. Builds and OTA runs go to
 * threads of their own and come back to the window through SwingUtilities.invokeLater. The static
 * progress methods reach the window through the last MainWindow constructed.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DebuggingOptions;
import com.sun.kvem.environment.EmulatorAction;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.ktools.OTAServer;
import com.sun.kvem.preferences.Utilities;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The toolbar's main window: the project actions (new, open, settings, build, package, run,
 * run via OTA, debug) in menus and buttons, the emulator actions of the configuration, and the
 * console that shows what the builds and the emulator print.
 */
public class MainWindow {

    private static final Debug debug = Debug.create(MainWindow.class);

    /** The window that the build steps report their progress to. */
    private static MainWindow current;

    /**
     * Its public methods are the commands that the menus and buttons name.
     */
    final ActionHandler actionHandler = new ActionHandler();

    private JFrame frame;
    /**
     * The console, progress bar and status label exist from construction, so the static progress
     * methods can post to them before the frame is built. Progress runs from 0 to 100.
     */
    private final Console console = new Console();
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final JLabel status = new JLabel(" ");

    /** The buttons and items that need an open project. */
    private final List projectActions = new ArrayList();

    /**
     * Created on first use by getConfiguration and shared by the menus, the runs and the OTA copy.
     */
    private ProfileConfiguration configuration;

    /** The open project, or null. */
    private String projectName;

    public MainWindow() {
        // Makes this the window that the static build-progress methods update; a later MainWindow
        // replaces it.
        current = this;
    }

    /**
     * Opens the window; the window stays up after this returns.
     */
    public void run() {
        try {
            // invokeAndWait makes run return only once the frame is built and shown. A failure
            // while building is logged at level 1 and not rethrown.
            SwingUtilities.invokeAndWait(new WindowConstructor(this));
        } catch (Exception e) {
            debug.exception(1, e);
        }
    }

    /**
     * The MIDlet chooser of the emulator: asks for a JAD file and runs it.
     *
     * @return 0, also when nothing was chosen
     */
    public int run(String[] args) {
        // args are not read. The chooser starts in the applications folder and filters with
        // JadFileFilter, and a chosen file is started with the shared configuration.
        JFileChooser chooser = new JFileChooser(ToolkitDirs.APPS);
        chooser.setFileFilter(new JadFileFilter(this));
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            ProfileEnvironment.start(getConfiguration(), chooser.getSelectedFile());
        }
        return 0;
    }

    /**
     * Shows the progress of the running build step.
     */
    public static void updateBuildProgress(final String message, final int percent) {
        // Reads the static field once, so the posted task keeps the same window even if another is
        // constructed; with none, the call does nothing. It may be called from any thread because
        // the update itself runs on the event thread.
        final MainWindow window = current;
        if (window == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                window.progress.setVisible(true);
                window.progress.setValue(percent);
                window.status.setText(message);
            }
        });
    }

    /**
     * Hides the build progress.
     */
    public static void DisposeBuildIndicator() {
        // Follows the same pattern as updateBuildProgress. The single space keeps the status
        // label's height while it shows nothing.
        final MainWindow window = current;
        if (window == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                window.progress.setVisible(false);
                window.status.setText(" ");
            }
        });
    }

    /**
     * Synchronized because the OTA thread calls it as well as the event thread, so only one
     * configuration is made.
     */
    private synchronized ProfileConfiguration getConfiguration() {
        if (configuration == null) {
            configuration = new ProfileConfiguration();
        }
        return configuration;
    }

    /**
     * Every project path hangs off projectName, so these must only run once a project is open. For
     * project Demo the JAD is APPS/Demo/bin/Demo.jad and the manifest is
     * APPS/Demo/bin/MANIFEST.MF.
     */
    private File getProjectDir() {
        return new File(ToolkitDirs.APPS, projectName);
    }

    private File getJadFile() {
        return new File(new File(getProjectDir(), "bin"), projectName + ".jad");
    }

    private File getManifestFile() {
        return new File(new File(getProjectDir(), "bin"), "MANIFEST.MF");
    }

    private File getProjectSettingsFile() {
        return new File(getProjectDir(), ProjectSettings.FILENAME);
    }

    /**
     * Builds the window on the event thread.
     */
    class WindowConstructor implements Runnable {
        final MainWindow mainWindow;

        WindowConstructor(MainWindow mainWindow) {
            this.mainWindow = mainWindow;
        }

        public void run() {
            frame = new JFrame(ToolkitResources.getString("TOOLBAR_TITLE"));
            // Closing the frame does nothing by itself; what happens is left to the window
            // listener.
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new MainWindowListener(this));

            // One reflector serves every item and button, calling the ActionHandler method named
            // by the action command.
            ActionListener reflector = new ActionReflector(actionHandler);

            JMenuBar menuBar = new JMenuBar();
            // The File menu ends up as New, Open, a separator, each utility action followed by a
            // separator, then Exit, because Exit is added after the loop.
            JMenu file = menu("FILE");
            file.add(item("NEW_PROJECT", "newProject", reflector, false));
            file.add(item("OPEN_PROJECT", "openProject", reflector, false));
            file.addSeparator();
            JMenu edit = menu("EDIT");
            // The emulator actions come from the configuration, so building the window creates it
            // if needed.
            EmulatorAction[] actions = getConfiguration().getEmulatorActions();
            for (int i = 0; i < actions.length; i++) {
                JMenuItem item = new JMenuItem(actions[i].getDisplayName());
                item.addActionListener(new EmulatorActionListener(actions[i]));
                // The utilities belong to the File menu, the device and preferences to Edit.
                if (actions[i] instanceof Utilities) {
                    file.add(item);
                    file.addSeparator();
                } else {
                    edit.add(item);
                }
            }
            file.add(item("EXIT", "exit", reflector, false));
            JMenu project = menu("PROJECT");
            // Items built with needsProject true are registered in projectActions so they can be
            // enabled and disabled together.
            project.add(item("RUN", "runProject", reflector, true));
            project.add(item("RUN_VIA_OTA", "runViaOTA", reflector, true));
            project.add(item("DEBUG", "debugProject", reflector, true));
            project.add(item("BUILD", "build", reflector, true));
            project.add(item("PACKAGE", "createPackage", reflector, true));
            project.addSeparator();
            project.add(item("SETTINGS", "settings", reflector, true));
            edit.addSeparator();
            edit.add(item("CLEAR", "clearConsole", reflector, false));
            JMenu help = menu("HELP");
            help.add(item("ABOUT", "about", reflector, false));
            menuBar.add(file);
            menuBar.add(edit);
            menuBar.add(project);
            menuBar.add(help);
            frame.setJMenuBar(menuBar);

            // The buttons repeat menu commands but are separate components, so each registers in
            // projectActions on its own.
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.add(button("NEW_PROJECT", "newProject", reflector, false));
            toolBar.add(button("OPEN_PROJECT", "openProject", reflector, false));
            toolBar.add(button("SETTINGS", "settings", reflector, true));
            toolBar.add(button("BUILD", "build", reflector, true));
            toolBar.add(button("RUN", "runProject", reflector, true));
            toolBar.add(button("RUN_VIA_OTA", "runViaOTA", reflector, true));
            toolBar.add(button("CLEAR", "clearConsole", reflector, false));

            console.setEditable(false);
            progress.setVisible(false);
            JPanel statusBar = new JPanel(new BorderLayout(6, 0));
            statusBar.add(status, BorderLayout.CENTER);
            statusBar.add(progress, BorderLayout.EAST);

            frame.getContentPane().add(toolBar, BorderLayout.NORTH);
            frame.getContentPane().add(new JScrollPane(console), BorderLayout.CENTER);
            frame.getContentPane().add(statusBar, BorderLayout.SOUTH);

            // From here on, all output, including the builds' and the emulator's, is copied into
            // the pane while still reaching the old streams. Autoflush makes each println reach
            // the old stream at once.
            System.setOut(new PrintStream(new ConsoleStream(System.out), true));
            System.setErr(new PrintStream(new ConsoleStream(System.err), true));

            // Project actions are disabled before the frame appears. The first message is printed
            // after the redirection, so it shows in the console.
            setProjectActionsEnabled(false);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            System.out.println(ToolkitResources.getString("CREATE_OR_OPEN_PROJECT"));
        }

        private JMenu menu(String key) {
            JMenu menu = new JMenu(ToolkitResources.getString(key));
            // Each key needs a non-empty KEY_SHORTCUT resource, whose first character becomes the
            // mnemonic.
            menu.setMnemonic(ToolkitResources.getString(key + "_SHORTCUT").charAt(0));
            return menu;
        }

        private JMenuItem item(String key, String command, ActionListener l, boolean needsProject) {
            return (JMenuItem) setUp(new JMenuItem(ToolkitResources.getString(key)), command, l,
                needsProject);
        }

        private JButton button(String key, String command, ActionListener l, boolean needsProject) {
            return (JButton) setUp(new JButton(ToolkitResources.getString(key)), command, l,
                needsProject);
        }

        /**
         * Shared by item and button, each of which casts the result back to the type it passed in.
         */
        private AbstractButton setUp(AbstractButton b, String command, ActionListener l,
                boolean needsProject) {
            b.setActionCommand(command);
            b.addActionListener(l);
            if (needsProject) {
                projectActions.add(b);
            }
            return b;
        }
    }

    /**
     * Touches Swing components, so it runs on the event thread; the build thread reaches it only
     * through invokeLater.
     */
    private void setProjectActionsEnabled(boolean enabled) {
        for (Iterator i = projectActions.iterator(); i.hasNext();) {
            ((AbstractButton) i.next()).setEnabled(enabled);
        }
    }

    /**
     * Runs an emulator action (default device, preferences, utilities).
     */
    private static class EmulatorActionListener implements ActionListener {
        private final EmulatorAction action;

        EmulatorActionListener(EmulatorAction action) {
            this.action = action;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // An IOException from the action goes to System.err, and so into the console.
                // Other exceptions propagate to the caller of actionPerformed.
                action.run();
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }
    }

    /**
     * Copies what is printed to the console pane as well as to the stream it replaces.
     */
    private class ConsoleStream extends OutputStream {
        private final OutputStream out;

        ConsoleStream(OutputStream out) {
            this.out = out;
        }

        /**
         * Single bytes go through the array form, so both paths share one copy of the logic.
         */
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // The old stream gets the bytes first and at once; the pane is updated later on the
            // event thread.
            out.write(b, off, len);
            // The text is decoded now, with the platform charset, because the caller may reuse the
            // buffer once write returns.
            final String text = new String(b, off, len);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    console.append(text);
                    // Moving the caret to the end keeps the newest output in view.
                    console.setCaretPosition(console.getDocument().getLength());
                }
            });
        }

        public void flush() throws IOException {
            out.flush();
        }
    }

    /**
     * The commands of the menus and buttons, called by name from the ActionReflector.
     */
    public class ActionHandler {

        public void newProject() {
            New dialog = new New(frame);
            String name;
            try {
                // getName throws CancelException when the user cancels. Nothing is created then,
                // and the open project stays as it was.
                name = dialog.getName();
            } catch (CancelException e) {
                return;
            }
            // projectName changes before the folders exist, because every path below is derived
            // from it.
            projectName = name;
            File dir = getProjectDir();
            String[] subDirs = {"src", "res", "lib", "bin"};
            for (int i = 0; i < subDirs.length; i++) {
                // mkdirs also makes the project folder. Its result is not checked, so an existing
                // folder is reused.
                new File(dir, subDirs[i]).mkdirs();
            }
            // The settings start from defaults and are written at once. The profile and
            // configuration used for the JAD below therefore come from those defaults.
            ProjectSettings settings = ProjectSettings.getInstance();
            settings.setDefaults();
            settings.save(getProjectSettingsFile().getPath());

            ApiSettings api = ApiSettings.getInstance();
            PropertiesFile jad = new PropertiesFile();
            jad.setProperty("MIDlet-Name", name);
            jad.setProperty("MIDlet-Vendor", "Unknown");
            jad.setProperty("MIDlet-Version", "1.0");
            jad.setProperty("MIDlet-Jar-URL", name + ".jar");
            // Every required attribute needs a value before the settings can be saved; the
            // package build writes the real size.
            jad.setProperty("MIDlet-Jar-Size", "0");
            jad.setProperty("MicroEdition-Profile", api.getJadNameFor(settings.getProfile()));
            jad.setProperty("MicroEdition-Configuration",
                api.getJadNameFor(settings.getConfiguration()));
            // MIDlet-1 holds name, icon and class, with the icon left empty. For project Demo with
            // class Main it reads "Demo, , Main".
            jad.setProperty("MIDlet-1", name + ", , " + dialog.getClassName());
            try {
                BuildSettings.getInstance().save(jad, getJadFile(), getManifestFile());
            } catch (IOException e) {
                System.err.println(e);
            }
            System.out.println(ToolkitResources.format("PROJECT_CREATED", new Object[] {name, dir}));
            // After the project actions are enabled, the settings dialog opens straight away.
            projectOpened();
            settings();
        }

        public void openProject() {
            try {
                // On cancel, the previous project, if any, stays open.
                projectName = new Open(frame).getFile();
            } catch (CancelException e) {
                return;
            }
            // The settings are loaded and written straight back to the same file before the
            // project counts as open.
            ProjectSettings.getInstance().load(getProjectSettingsFile().getPath());
            ProjectSettings.getInstance().save(getProjectSettingsFile().getPath());
            System.out.println(ToolkitResources.format("PROJECT_OPENED", projectName));
            projectOpened();
        }

        private void projectOpened() {
            frame.setTitle(ToolkitResources.getString("TOOLBAR_TITLE") + " - " + projectName);
            setProjectActionsEnabled(true);
        }

        public void settings() {
            try {
                PropertiesFile jad = BuildSettings.getInstance().load(getJadFile(),
                    getManifestFile());
                // Both files are saved only when edit returns true; otherwise the edited JAD
                // properties are dropped.
                if (new Settings(frame, jad, projectName).edit()) {
                    BuildSettings.getInstance().save(jad, getJadFile(), getManifestFile());
                    ProjectSettings.getInstance().save(getProjectSettingsFile().getPath());
                    System.out.println(ToolkitResources.getString("SETTINGS_SAVED"));
                }
            } catch (IOException e) {
                // Load and save errors go to System.err, so they show in the console.
                System.err.println(e);
            }
        }

        public void build() {
            startBuild(false);
        }

        public void createPackage() {
            startBuild(true);
        }

        /**
         * Builds on a thread of its own through ktools.Main, against the project's APIs.
         */
        private void startBuild(boolean deploy) {
            // The project actions stay disabled until the build thread finishes, so no second
            // build or run can start over it.
            setProjectActionsEnabled(false);
            System.out.println(ToolkitResources.format("BUILDING", projectName));
            // Packaging only adds -deploy before the JAD path, giving {-classpath, cp, -deploy,
            // path} instead of {-classpath, cp, path}.
            final String[] args = deploy
                ? new String[] {"-classpath", ProjectSettings.getInstance().getAPIClasspath(),
                    "-deploy", getJadFile().getPath()}
                : new String[] {"-classpath", ProjectSettings.getInstance().getAPIClasspath(),
                    getJadFile().getPath()};
            new Thread("Build") {
                public void run() {
                    // rc starts at 1, so a Throwable from the build is reported as a failure.
                    int rc = 1;
                    try {
                        rc = new com.sun.kvem.ktools.Main("ktoolbar").run(args);
                    } catch (Throwable t) {
                        System.err.println(t.getMessage() != null ? t.getMessage() : t.toString());
                    }
                    // Posts itself to the event thread, so it can be called from this thread.
                    DisposeBuildIndicator();
                    System.out.println(ToolkitResources.getString(
                        rc == 0 ? "BUILD_COMPLETE" : "BUILD_FAILED"));
                    // Re-enabling goes through invokeLater because it touches Swing components.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setProjectActionsEnabled(true);
                        }
                    });
                }
            }.start();
        }

        public void runProject() {
            System.out.println(ToolkitResources.format("RUNNING", projectName));
            ProfileEnvironment.start(getConfiguration(), getJadFile());
        }

        /**
         * Runs the packaged suite as the device installs it over the air: the built-in OTA server
         * serves the project's bin folder, and the emulator's jammode is the URL of its JAD.
         */
        public void runViaOTA() {
            final File jad = getJadFile();
            // Runs off the event thread, because starting the server and waiting for its port can
            // block.
            new Thread("Run via OTA") {
                public void run() {
                    try {
                        OTAServer.start(new String[] {"-dir", jad.getParent()});
                        // Polls every 100 ms until the server reports a port other than -1. An
                        // exception from starting or sleeping is printed and ends the run.
                        while (OTAServer.getServerPort() == -1) {
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        System.err.println(e);
                        return;
                    }
                    String url = "http://" + OTAServer.getHostName() + ":"
                        + OTAServer.getServerPort() + "/" + jad.getName();
                    System.out.println(ToolkitResources.format("RUNNING_VIA_OTA",
                        new Object[] {projectName, url}));
                    // A configuration of its own, so that the URL stays out of the other runs and
                    // of the preferences that are edited from the configuration.
                    Properties settings = new Properties();
                    // The copy is made by writing the shared configuration into properties and
                    // reading them into a new one. Only the copy gets the URL as jammode.
                    getConfiguration().setIntoProperties(settings);
                    ProfileConfiguration ota = new ProfileConfiguration();
                    ota.setFromProperties(settings);
                    ota.setJamMode(url);
                    ProfileEnvironment.start(ota, jad);
                }
            }.start();
        }

        public void debugProject() {
            // Fresh options are made each time. The dialog is given their default port, and
            // getPortValue returns the one chosen or throws CancelException.
            DebuggingOptions options = new DebuggingOptions();
            try {
                options.setDebuggingPort(new DebugPort(frame).getPortValue(
                    options.getDebuggingPort()));
            } catch (CancelException e) {
                return;
            }
            // Debug mode is set only after a port is chosen, and the port is printed to the
            // console before the emulator starts.
            options.setDebugMode(true);
            System.out.println(ToolkitResources.format("DEBUGGING",
                new Object[] {projectName, String.valueOf(options.getDebuggingPort())}));
            ProfileEnvironment.debug(options, getConfiguration(), getJadFile());
        }

        public void clearConsole() {
            // Clears only the pane; the old streams keep what was already written to them.
            console.setText("");
        }

        public void about() {
            new About(frame);
        }

        public void exit() {
            // System.exit ends the VM, build and OTA threads included.
            frame.dispose();
            System.exit(0);
        }
    }
}
