package com.sonyericsson.sdkme.plugin;

import com.sonyericsson.sdkme.common.ErrorMessages;
import com.sonyericsson.sdkme.common.MidletEntry;
import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.deviceoperations.DeleteCommand;
import com.sonyericsson.sdkme.deviceoperations.DetailsCommand;
import com.sonyericsson.sdkme.deviceoperations.DeviceCommand;
import com.sonyericsson.sdkme.deviceoperations.GarbageCollectCommand;
import com.sonyericsson.sdkme.deviceoperations.InstallCommand;
import com.sonyericsson.sdkme.deviceoperations.MemoryCommand;
import com.sonyericsson.sdkme.deviceoperations.PauseCommand;
import com.sonyericsson.sdkme.deviceoperations.RefreshCommand;
import com.sonyericsson.sdkme.deviceoperations.ResumeCommand;
import com.sonyericsson.sdkme.deviceoperations.RmsDeleteCommand;
import com.sonyericsson.sdkme.deviceoperations.RunCommand;
import com.sonyericsson.sdkme.deviceoperations.StopCommand;
import com.sonyericsson.sdkme.deviceoperations.StorageCommand;
import com.sonyericsson.sdkme.favorites.FavoriteEntry;
import com.sonyericsson.sdkme.favorites.FavoritesList;
import com.sonyericsson.sdkme.fileexplorer.FileExplorerView;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.AboutInfo;
import com.sonyericsson.sdkme.tools.DeviceService;
import com.sonyericsson.sdkme.tools.XmlElement;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.IProgressService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Activator for the Device Explorer View
 */
public class SDKPlugin extends AbstractUIPlugin implements IStartup {
    /**
     * Shared plugin instance.
     */
    private static SDKPlugin  instance;

    private ResourceBundle    strings;

    public ResourceBundle getStrings() {
        return strings;
    }

    public void setStrings(ResourceBundle strings) {
        this.strings = strings;
    }

    private ResourceBundle    imageNames;

    public String             deviceName;

    protected ToolAssistant   assistant;

    protected DeviceService   commandInterpreter = null;

    // is device connected?
    private boolean           deviceConnected    = false;

    private String            lastInstallDir     = null;

    protected DeviceExplorerView deviceExplorerView;

    protected FileExplorerView   fileExplorerView;

    protected boolean            deviceTaskRunning;

    /**
     * Action delegate for displaying messages in the workbench status line.
     */
    StatusActionDelegate        actionDelegate = null;

    public static SDKPlugin getInstance(){
        if (instance == null ){
            System.err.println("SDKplugin instance null");
        }
        return instance;
    }
    public SDKPlugin(){
        if (instance == null)
            instance = this;
        //set the sdkhome system property
        configureSdkHome();
    }

    public boolean    startupFinished    = false;

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IStartup#earlyStartup()
     */
    public void earlyStartup() {
        // Runs later on the UI thread because the workbench window, image registry and status line
        // can only be reached from there; earlyStartup itself runs off the UI thread.
        Display.getDefault().asyncExec(new Runnable() {
            public synchronized void run() {
                // The delegate is created before the window check so that setStatusString and
                // setStatusError find a non-null actionDelegate even when no window is active,
                // although showStatus then has no window to report to.
                SDKPlugin.getInstance().actionDelegate = new StatusActionDelegate() {
                    public void run(IAction action) {
                    }

                    public void selectionChanged(IAction action, ISelection selection) {
                    }
                };
                final IWorkbenchWindow window = getWorkbench()
                        .getActiveWorkbenchWindow();
                if (window == null){
                    //no active workbench window
                    return;
                }
                
                //set the phone output console in the DE
                SDKPlugin.getInstance().phoneOutputConsole = new DeviceOutputConsole("Northwind mobile device output", SDKPlugin.getInstance().getImageRegistry().getDescriptor("phone"));
                
                SDKPlugin.getInstance().actionDelegate.init(window);
                SDKPlugin.getInstance();
                // startupFinished is set only after the delegate has a window, so code that checks
                // it can rely on status messages working.
                SDKPlugin.getInstance().startupFinished = true;
                //refresh DE view
                SDKPlugin.getInstance().refreshDevice();
            }
        });
    }

    /**
     * Run install task with specified file paths.
     * 
     * @param files
     *            paths of jar or jad files to install
     */
    public void deployTask(IPath[] files) {
        // Each row is {jad path, jar path}, with exactly one of the two set. A file with any other
        // extension leaves both entries null.
        String[][] array = new String[files.length][2];
        for (int i = 0; i < files.length; ++i) {
            // getFileExtension returns null for a path without an extension, so such a path leaves
            // both entries null.
            if ("jar".equalsIgnoreCase(files[i].getFileExtension())) {
                array[i][0] = null;
                array[i][1] = files[i].toOSString();
            }
            if ("jad".equalsIgnoreCase(files[i].getFileExtension())) {
                array[i][0] = files[i].toOSString();
                array[i][1] = null;
            }
        }
        assistant.log("files " + files.length, 0);
        deployTask(array);
    }

    /**
     * Store currently selected fileres as favorites. Non-favorite elements will not be added.
     * @param absolutePaths paths to files/folders in filebrowser.
     */
    public void addFavorites(String[] absolutePaths) {
        // Invalid paths are skipped without stopping the loop, so the valid ones are still added.
        // One summary message covers all the rejected ones.
        ArrayList file_entries = new ArrayList();
        boolean allValid = true;
        for(int i = 0 ; i < absolutePaths.length; i++){
            final File imported = new File(absolutePaths[i]);
            if (!isDeployableFile(imported)){
            	allValid = false;
            } else {
                FavoriteEntry entry = FavoriteEntry.fromPath(absolutePaths[i]);
            	file_entries.add(entry);
            }
        }
        if (!allValid){
            showMessage("Did not add all favorites", "Some (or all) of the favorites you tried to add were not folders nor jar/jad files.\nThese will not be added to the favorites");
        }
        //bulk add
        FavoritesList.getInstance().addEntries((FavoriteEntry[]) file_entries.toArray(new FavoriteEntry[]{}));
        //refresh it
        refreshFavorites();
    }

    /**
     * Returns whether the supplied file is either a folder or a jar/jad
     * @param f . to be checked
     * @return true if folder, jar or jad
     */
    private boolean isDeployableFile(File f ) {
        // A file with no parent, such as a drive root, counts as deployable without checking
        // whether it exists.
        if (f.getParentFile() == null){
            //is the root folder
            return true;
        }
        // A path that does not exist is not a directory, so it is judged only by its name. For
        // example, "a.JAR" is accepted and "a" or "a.jar.txt" is rejected.
        if (!f.isDirectory()){
            //is file, check extension
            String name = f.getName();
            int i = -1;
            if ((i = name.lastIndexOf("."))==-1){
                return false;
            }
            String extension = name.substring(i+1);
            if ("jar".equalsIgnoreCase(extension) || "jad".equalsIgnoreCase(extension)){
                return true;
            } else {
                return false;
            }
        }
    	// Existing directories are always accepted.
    	return true;
    }

    /**
     * Remove elements from favorites.
     * @param absolutePaths paths of files/folders to remove from favorites.
     */
    public void removeFavorites(String[] absolutePaths) {
        FavoritesList.getInstance().removePaths(absolutePaths);
        refreshFavorites();
    }
    
    public void deployTask(String[][] array) {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IProgressService progressService = getWorkbench().getProgressService();

        try {
            DeviceCommand task = new InstallCommand(array);
            assistant.log("Performing task: " + task, 3);
            // Runs in a forked thread and cannot be cancelled. The tree is refreshed only when the
            // install reports success.
            progressService.run(true, false, task);
            if (!task.hasFailed()) {
                // This goes through runDeviceTask, so it is silently skipped if another device
                // task is still flagged as running.
                refreshDevice(REFRESH_TREE);
            }
        } catch (InterruptedException e) {
            System.err.println("Install task interrupted: " + e.getMessage());
        } catch (InvocationTargetException e) {
            System.err.println("Install task invocation target error: "
                    + e.getMessage());
            e.printStackTrace();
        }
    }

    public ToolAssistant getAssistant() {
        return assistant;
    }

    public DeviceService getCommandInterpreter() {
        return commandInterpreter;
    }

    public String getLastInstallDir() {
        return lastInstallDir;
    }

    /**
     * Queries device for info.
     * 
     * @param monitor
     *            progress monitor used to report the query progress
     * @return device name/identifier, "Unknown" if the response was not an
     *         about response, or null if the query failed.
     */
    public String getPhoneName(IProgressMonitor monitor) {
        //get the property from the SDK
        String phoneName = "Unknown";
        monitor.subTask("Querying phone...");
        // The log file name is computed but never used in this method.
        String logFileName = SdkUtil.getSdkHome() + SdkUtil.loadConfig().getProperty("logfile.guitool");
        //connect to the device in order to query for info
        //post command
        monitor.subTask("Sending command...");
        //retrieve the response
        XmlElement response = null;
        try {
            response = commandInterpreter.runCommand("about", null);
        } catch (CommunicationException e) {
            assistant.log("communication exception querying about: "
                    + e.toString(), 3);
            return null;
        } catch (CommandFormatException e) {
            assistant.log("command exception querying about: " + e.toString(),
                    3);
            return null;
        }
        //parse and render the response
        monitor.subTask("Received response.");
        AboutInfo info = null;
        // If the response is not an "about" element, phoneName stays "Unknown" before matchDevice
        // is called.
        if (response.getName().equalsIgnoreCase("about")) {
            try {
                info = SdkUtil.parseAboutInfo(response);
            } catch (Exception e) {
                // When parsing fails, null is returned.
                System.err.println("error parsing phone");
                return null;
            }
            phoneName = info.getPhone();
        }
        return SdkUtil.matchDevice(phoneName);
    }

    /**
     * Returns the localized string for given key for GUI elements.
     * 
     * @param key
     * @return
     */
    public String getResourceString(String key) {
        return strings.getString(key);
    }

    public String getResponseString(String key) {
        return assistant.getMessage(key);
    }

    public void log(String message, int level) {
        assistant.log(message, level);
    }

    /**
     * Queries for midlet info.
     * 
     * @return midlet info or null if query failed.
     */
    public XmlElement queryMidletsInfo(IProgressMonitor monitor) {
        // This local variable is never read.
        final XmlElement available = null;

        monitor.subTask("Requesting information from device...");

        try {
            return instance.getCommandInterpreter()
                    .runCommand("midlets", null);
        } catch (CommunicationException e) {
            assistant.log(
                    "communication exception querying for midlets: "
                            + e.toString(), 3);
            return null;
        } catch (CommandFormatException e) {
            assistant
                    .log("command exception querying for midlets: "
                            + e.toString(), 3);
            return null;
        }
    }

    /**
     * Force refresh of view part. Value of <code>deviceExplorerView</code>
     * determines whether refresh is possible.
     */
    public void refreshDevice() {
        // Refreshing needs the explorer view because the refresh command updates it. Before the
        // view registers itself, calls are ignored.
        if (deviceExplorerView != null) {
            runDeviceTask(new RefreshCommand());
        }
    }

    /**
     * Force selective refresh of view part. Value of
     * <code>deviceExplorerView</code> determines whether refresh is possible.
     */
    public void refreshDevice(int operation) {
        if (deviceExplorerView != null) {
            runDeviceTask(new RefreshCommand(operation));
        }
    }

    /**
     * Refresh the favorites in the filebrowser.
     */
    public void refreshFavorites() {
        // This assumes the file explorer view has already been set; otherwise it throws a
        // NullPointerException.
        fileExplorerView.refreshFavorites();
    }

    /**
     * Send the DE to the fileexplorer.
     * 
     * @return deviceExplorerView
     */
    public DeviceExplorerView registerDeviceExplorer() {
        return deviceExplorerView;
    }

    /**
     * Retrieves the resources bundle with image file names for UI elements.
     * 
     * @return resource bundle with names
     */
    public ResourceBundle returnImageNames() {
        return imageNames;
    }

    public void setAssistant(ToolAssistant assistant) {
        this.assistant = assistant;
    }

    public void setDeviceExploreView(DeviceExplorerView explorerView) {
        this.deviceExplorerView = explorerView;
    }

    public void setLastInstallDir(String lastInstallDir) {
        this.lastInstallDir = lastInstallDir;
    }

    public void setFileExplorerView(FileExplorerView fileExplorerView) {
        this.fileExplorerView = fileExplorerView;
    }

    /**
     * Retrieves string associated with specified error <code>code</code> from tool and uses
     * resources to show an appropriate status message for it.
     * 
     * @param command
     *            the command code (install etc)
     * @param code
     *            status code returned by the device tool
     * @param details
     *            if non-null, a text describing in more detail what went wrong.
     */
    public void setStatusFromCode(String command, String code, String details) {
        String displayactivity = "";

        if (command != null) {
            // The command name is looked up as "guitool.command.<command>.name".
            // ResourceBundle.getString throws MissingResourceException for an unknown key.
            String commandName = getResourceString("guitool.command." + command
                    + ".name");

            displayactivity = commandName + ": ";
        }

        // An unknown status code yields null from the assistant, so only the activity prefix is
        // shown in the status line.
        String s = getResponseString("common.status." + code);
        log(displayactivity + ( (s != null) ? s : ""), 3);
        setStatusString(displayactivity + ( (s != null) ? s : ""));

        // Only code "0" counts as success. Every other code opens an error dialog and logs the
        // details. A null code throws here.
        if (!code.equals("0")) {
            if (details == null) {
                details = "";
            }
            details = ErrorMessages.appendErrorDetails(details);
            if (s != null) {
                showError(s + "\n" + details);
            } else {
                showError(details);
            }
            if (!details.equals("")) {
                // The details are flattened to one line so each failure produces a single log
                // entry.
                final String bit = details.replace('\n', ' ');
                assistant.log(displayactivity + bit, 3);
            }
        }
    }

    /**
     * Show a status message.
     * 
     * @param string
     *            the message to show
     */
    public void setStatusString(final String string) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                actionDelegate.showStatus(string, false, null);
            }
        });
    }

    /**
     * Show a status message that indicates an error has happened.
     * 
     * @param string
     *            The string to prompt the user with.
     */
    public void setStatusError(final String string) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                actionDelegate.showStatus(string, true, null);
            }
        });
    }

    /**
     * Displays the specified message in an error popup message box.
     * 
     * @param theMessage
     *            the message to show
     */
    public void showError(String theMessage) {
        showError(theMessage, null);
    }

    /**
     * Displays a message about a tool error with supplied message. The actual
     * error details passed in <code>errorDetails</code> are appended to the
     * supplied generic message. If <code>errorDetails</code> is null or
     * "", the detailed text is not appended.
     * 
     * @param theMessage
     *            the messages to show
     * @param errorDetails
     *            the error text to append
     */
    public void showError(String theMessage, String errorDetails) {
        if (errorDetails == null) {
            errorDetails = "";
        }
        // A newline is always appended, even when there are no details.
        final String fullMessage = theMessage + '\n'
                + (errorDetails.equals("") ? "" : errorDetails);
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                // Dialogs are queued with asyncExec so these methods can be called from worker
                // threads, such as the progress-service tasks.
                MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), 
                        getResourceString("guitool.error.name"), fullMessage);
            }
        });
    }

    /**
     * Shows an error popup with the error message for a tool response that
     * resulted in an error.
     * 
     * @param errorDetails
     */
    public void showFaultyResponse(XmlElement errorDetails) {
        showError(assistant.formatResponse(errorDetails), null);
    }

    /**
     * Show a message.
     * 
     * @param msg
     *            the message to show
     */
    public void showMessage(String msg) {
        final String message = msg;
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay()
                        .getActiveShell(), "Device Explorer", message);
            }
        });
    }
    /**
     * Shows a message dialog with the provided heading and message.
     * 
     * @param heading
     *            the heading for the message
     * @param msg
     *            the message to show
     */
    public void showMessage(String heading, String msg) {
        final String title = heading;
        final String message = msg;
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay()
                        .getActiveShell(), title, message);
            }
        });
        
    }
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        final Bundle[] bund = context.getBundles();
        // Asking for a local URL for every bundle's root entry forces each one to be made
        // available on the local file system; the returned URL is discarded.
        for (int i = 0; i < bund.length; ++i) {
            final URL location = bund[i].getEntry("/");
            Platform.asLocalURL(location);
        }

        if (instance == null)
            instance = this;

        String logFileName = SdkUtil.loadConfig().getProperty("logfile.guitool");
        int levelToTrace;
        try {
            final String logLevel = SdkUtil.loadConfig().getProperty(
                    "guitool.loglevel");
            // A level that cannot be parsed falls back to 0.
            levelToTrace = SdkLogger.parseLevel(logLevel, 0);
        } catch (NumberFormatException e) {
            levelToTrace = 0;
        }
        // initialize the assistant
        assistant = new ToolAssistant(logFileName, levelToTrace);
        commandInterpreter = new DeviceService(assistant);

        // DEBUG
        assistant.log("BundleContext: " + context, 0);
        assistant.log("DefBundle: " + context.getBundle(), 0);

        strings = SdkUtil.getInterfaceStrings();
        imageNames = SdkUtil.getImageNames();
        // This setting is read, but the value is not used.
        final boolean trustconnection = SdkUtil.getBooleanSetting(
                "setting.kvm.serialntwk", false);

        super.start(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }

    /**
     * Performs the device task unless another one is already running.
     */
    private final void runDeviceTask(DeviceCommand task) {
        log("Performing task: " + task, 3);

        // Only the check-and-set of the flag is synchronized, so two callers cannot both start a
        // task. The flag is cleared without the lock in the finally block.
        synchronized (this) {
            if (deviceTaskRunning) {
                log("DeviceTask not started (already in progress).", 3);
                return;
            }
            deviceTaskRunning = true;
        }

        IWorkbench workbench = PlatformUI.getWorkbench();
        IProgressService progressService = workbench.getProgressService();

        try {
            // Runs forked and not cancellable. The method blocks until the task completes, so the
            // flag stays set for the whole run.
            progressService.run(true, false, task);
        } catch (InterruptedException e) {
            return;
        } catch (InvocationTargetException e) {
            System.err.println("Device task invocation target error: "
                    + e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            // Cleared on every path, including exceptions, so one failed task does not block all
            // later ones.
            deviceTaskRunning = false;
        }
    }

    public void execDelete() {
        runDeviceTask(new DeleteCommand());
    }

    public void execResume() {
        runDeviceTask(new ResumeCommand());
    }

    public void execPause() {
        runDeviceTask(new PauseCommand());
    }

    public void execRun() {
        runDeviceTask(new RunCommand());
    }

    public void execGc() {
        runDeviceTask(new GarbageCollectCommand());
    }

    public void execMemory() {
        runDeviceTask(new MemoryCommand());
    }

    public void execStorage() {
        runDeviceTask(new StorageCommand());
    }

    public void execRmsDelete() {
        runDeviceTask(new RmsDeleteCommand());
    }

    public void execProperties() {
        DetailsCommand task = new DetailsCommand();
        // If another task is running, the details command is skipped and the dialog shows whatever
        // getPropertiesText returns for a command that never ran.
        runDeviceTask(task);
        org.eclipse.swt.widgets.MessageBox properties = new org.eclipse.swt.widgets.MessageBox(
                PlatformUI.getWorkbench().getDisplay().getActiveShell());
        properties
                .setText(deviceExplorerView
                        .getResourceStrings().getString(
                                "guitool.properties.windowname"));
        properties.setMessage(task.getPropertiesText());
        properties.open();
    }

    public void execStop() {
        runDeviceTask(new StopCommand());
    }

    // //////////////////////////////////////////////////////
    // IMAGE THINGS
    // /////////////////////////////////////////////////////
    String imageKeys[]           = { 
            "midlet",
            "midlet.active",
            "midlet.deploy",
            "midlet.entrypoint",
            "midlet.pause",
            "midlet.start",
            "midlet.stop",
            "phone.refresh",
            "phone",
            "midlet.resume",
            "midlet.delete",
            "folder",
            "refresh",
            "settings.icon",
            "log.icon",
            "memory",
            "phonestorage",
            "garbage",
            "add-fav.icon",
            "remove-fav.icon"};

    /**
     * Each image is first looked up inside DeviceExplorerPlugin.jar in the bundle. If that URL
     * cannot be built, it falls back to /bin/ under the bundle root.
     */
    protected final synchronized void initializeImageRegistry(
            ImageRegistry registry) {
        String URLprefix = "jar:" + getBundle().getEntry("/")
                + "DeviceExplorerPlugin.jar!/";
        URL url = null;
        for (int i = 0; i < imageKeys.length; i++) {

            try {
                url = new URL(URLprefix
                        + imageNames.getString(imageKeys[i]));
            } catch (Exception e) {
                // A missing key in imageNames throws here as well, so the /bin/ fallback below
                // hits the same exception and url stays null.
                url = null;
            }
            if (url == null) {
                try {
                    url = new URL(getBundle().getEntry("/"), "/bin/"
                            + imageNames.getString(imageKeys[i]));
                } catch (MalformedURLException e) {
                    System.err
                            .println("Image Registry init: malformed url exception: "
                                    + e.getMessage());
                } catch (Exception e) {
                    System.err.println("Image Registry init: exception: "
                            + e.getMessage());
                }
            }
            // A null url is still registered; ImageDescriptor.createFromURL then yields a
            // descriptor for the default missing image.
            registry.put(imageKeys[i], ImageDescriptor.createFromURL(url));
        }
    }

    private MidletEntry  runningMidlet = null;

    public MidletEntry getRunningMidlet() {
        return runningMidlet;
    }
    
    /**
     * These are operation codes passed to RefreshCommand(int).
     */
    public static final int REFRESH_NONE    = 0;
    public static final int REFRESH_FULL    = 1;
    public static final int REFRESH_MIDLETS = 2;
    public static final int REFRESH_TREE    = 3;
    
    public void setRunningMidlet(MidletEntry entry) {
        runningMidlet = entry;
        // The running midlet is stored here, but the view is always given null.
        deviceExplorerView.setRunningMidlet(null);
    }

    public void setMidletState(int state) {
        deviceExplorerView.setMidletState(state);
    }

    public DeviceExplorerView getDeviceExplorerView() {
        return deviceExplorerView;
    }
    public boolean isDeviceConnected(){
        return deviceConnected;
    }
    public void setDeviceConnected(boolean b){
        deviceConnected = b;
        // Requires earlyStartup to have created phoneOutputConsole and the explorer view to be
        // set; otherwise it throws a NullPointerException.
        if (deviceConnected){
            phoneOutputConsole.startWatchingSystemOut();
            deviceExplorerView.enableActions();
        }
        else{
            phoneOutputConsole.stopWatchingSystemOut();
        }
    }
    private DeviceOutputConsole phoneOutputConsole;
    /**
     * Returns the DeviceOutputConsole
     * @return the output console watching the phone
     * output does not mean the console has started
     * @see DeviceOutputConsole
     */
    public DeviceOutputConsole getPhoneOutputConsole(){
        return phoneOutputConsole;
    }
    /** Sets the path preference in the Eclipse Workspace
     * @param filePath to the eclipse workspace
     */
    public void setPathPreference(String filePath){
        IPreferenceStore prefStore = PlatformUI.getWorkbench().getPreferenceStore();
        // The workspace path is stored under the preference key "SEMC".
        prefStore.setValue("SEMC", filePath);
    }
    /** Returns the path preference in the Eclipse Workspace
     * @return path preference. Searches in {@link IPreferenceStore} and if not
     * found in there it searches the sdkhome property.
     * If not found it the pathPreference will be null
     */
    public String getPathPreference(){
        String pathPreference = PlatformUI.getWorkbench().getPreferenceStore().getString("SEMC");
        // IPreferenceStore.getString returns "" rather than null for an unset key, so an empty
        // value also falls back to sdkhome.
        if (pathPreference == null || pathPreference.length() == 0){
            pathPreference = SdkUtil.getSdkHome();
        }
        return pathPreference;
    }
    /**
     * Sets the sdkhome system property from the registry
     * if it is not already set.
     */
    private void configureSdkHome(){
        String sdkHome = null;
        // A sdkhome property that is already set always takes precedence over the registry.
        if (System.getProperty("sdkhome") == null){
            sdkHome = findSdkHome();
            if (sdkHome != null){
                // The OnDeviceDebug subfolder is appended to the SdkHome read from the registry.
                System.setProperty("sdkhome", sdkHome + File.separator + "OnDeviceDebug");
            }
        }
    }

    /**
     * Retrieves the information about the sdkhome for the J2ME SDK
     * @return the sdkhome path
     */
    private String findSdkHome(){
        String sdkHome = null;
        String key = "SOFTWARE\\Sony Ericsson\\J2ME SDK";
        String vName = "CurrentVersion";
        String version = null;
        // This is a two-step lookup: CurrentVersion names a subkey, and SdkHome is read from that
        // subkey. If either value is missing, the result is null.
        if (( version = readRegistryValue(key, vName) )!= null) {
            key += "\\" + version;
            vName = "SdkHome";
            sdkHome = readRegistryValue(key, vName);
        } 
        return sdkHome;
    }

    /**
     * Reads the value <code>value</code> of the settings node <code>key</code> (its parts
     * separated by backslashes) of the user's Java preferences, the plain-Java registry.
     * @param key the node below the user root.
     * @param value the key value
     */
    private String readRegistryValue (String key, String value) {
        String path = key.replace('\\', '/');
        try {
            if (!java.util.prefs.Preferences.userRoot().nodeExists(path)) {
                return null;
            }
        } catch (java.util.prefs.BackingStoreException e) {
            return null;
        }
        return java.util.prefs.Preferences.userRoot().node(path).get(value, null);
    }

}
