package com.sun.kvem.environment;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DefaultNamedObjectRegistry;
import com.sun.jme.remoting.RemotingHandler;
import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppManagerServiceException;
import com.sun.midp.odd.ODTSecurityManager;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Provides API for deploying and running applications and managing debugging.
 * It abstracts the communication to both emulator and real devices.
 * <br>
 *
 * The method {@link #start(ProfileConfiguration, LaunchingOptions)} is used to create and start 
 * the <code>DeviceController</code> for the specific
 * device and application. It performs the needed initialization and prepares the 
 * debugging session.
 * <br>
 * Remote objects can be obtained using the {@linkplain #getRemoteObject(String, Class) API }.
 */
public class DeviceController {

    /**
     * ODT Security version implemented on KEMulator. 
     *
     * For retrieving the corresponding version from the device
     * see {@link com.sun.midp.odd.ODTSecurityManager#getAPIVersion()}
     */
    public static final int SUPPORTED_API_VERSION = 1;

    /**
     * Shared with the remoting handler. The two stub classes are registered in the constructor,
     * before any remoting starts.
     */
    private final DefaultNamedObjectRegistry namedObjectRegistry;

    private ProfileConfiguration configuration;

    private DeviceConnection conn;

    private HandlingThread handlingThread;

    /**
     * Volatile because the connect loop reads it. work() sets it true and a successful open sets
     * it false.
     */
    private volatile boolean shouldWait;

    private LaunchingOptions options;
    

    /**
     * Responsible for handling the remoting events associated 
     * with the connection(s) with the device
     */
    private class HandlingThread extends Thread {
        private RemotingHandler handler;
        private DeviceConnection.StreamConnection remotingConnection;

        public HandlingThread(DeviceConnection.StreamConnection remotingConnection) {
            this.remotingConnection = remotingConnection;
        }

        public void run() {
            // The handler is created on this thread. notifyAll then wakes initializeRemoting,
            // which waits on this same monitor.
            handler = RemotingHandler.createInstance(namedObjectRegistry,
                    remotingConnection.getInputStream(), 
                    remotingConnection.getOutputStream());

            synchronized (this) {
                notifyAll();
            }

            // Blocks until stopDispatchingLoop is called.
            handler.executeDispatchingLoop();
        }

        /**
         * Returns the handler for remoting communication with the device
         * @return the remoting handler, or null if not yet created
         */
        public RemotingHandler getHandler() {
            return handler;
        }

        public void stopHandlerAndDisconnect() {
            // If the handler was never created, this closes nothing. conn.close() afterwards still
            // closes the registered connections.
            if (handler != null) {
                handler.stopDispatchingLoop();
                // Let the receiver on the other side know that we're closing the connection.
                remotingConnection.close();
            }
        }
    }
    
    DeviceController(ProfileConfiguration configuration) {
        this.configuration = configuration;
        
        this.namedObjectRegistry = new DefaultNamedObjectRegistry();
        
        namedObjectRegistry.registerObjectStubClass("AppManager",
                AppManagerService.class);
        namedObjectRegistry.registerObjectStubClass("SecurityManager",
                ODTSecurityManager.class);

        this.shouldWait = false;
    }
    
    /**
     * Creates a DeviceController with the specific (profile) configuration
     * and application options
     * 
     * @param configuration specifies the device, toolkit and application 
     *       to be run
     * @param options toolkit launch options, such as debugging ports, JAM handling 
     *       options, JAR and JAD file locations
     */
    public DeviceController(ProfileConfiguration configuration, LaunchingOptions options) {
        this(configuration);
        this.options = options;
    }

    /**
     * Register locally an object which can be made remotable. Registering the object
     * allows the remoting framework to serialize and deserialize references to this
     * object and also export its methods for remote call.
     *
     * @param name name of the object
     * @param obj object to register
     * @param ifClass the interface under which the object is exported
     */
    public void registerRemotableObject(String name, Object obj, Class ifClass) {
        this.namedObjectRegistry.registerRemotableObject(name, obj, ifClass);
    }

    /**
     * Registers a class which will be used to wrap around a remote reference.
     * When passing an reference to a locally remoted object to the remote side
     * an instance of the corresponding stub class will be passed instead.
     * When a method with parameter of the type ifClass is called on the stub, a remote
     * method call may be made to the underlying object on the remote side.
     *
     * @param name name of the object
     * @param ifClass the interface implemented by the stub
     */
    public void registerObjectStubClass(String name, Class ifClass) {
        this.namedObjectRegistry.registerObjectStubClass(name, ifClass);
    }

    /**
     * Returns a reference to a remote object
     * 
     * @param name the name of the remoted object
     * @param ifClass the interface of the object
     * @return a reference to the interface of the remoted object
     * @throws CommException
     */
    public <T> T getRemoteObject(String name, Class<T> ifClass) throws CommException {
        // Precondition: initializeRemoting has run and the handler exists. The cast below throws
        // ClassCastException if the remote object does not implement ifClass.
        Object obj = handlingThread.getHandler().getRemoteObject(name);
        return ifClass.cast(obj);
    }

    /**
     * Starts the DeviceController for the specific configuration and options
     *
     * @param conf the generic configuration
     * @param options options needed for debugging, etc
     * @return the device controller object
     */
    public static DeviceController start(ProfileConfiguration conf,
            LaunchingOptions options) {
        DeviceController ctrl = new DeviceController(conf, options);
        ctrl.work();
        return ctrl;
    }

    private void work () {
        // Set before connecting, so waitForRemotingConnection keeps retrying until open succeeds.
        shouldWait = true;

        createVMConnection();    //first step, create virtual machine connection
        // For the emulator no remoting is used; KDP is attached only in debug mode.
        if (remoteDeployNeeded()) {
            // jar/jad installation   
            if (options.isJamMode()) {
                handleJamCommand();
            } else {
                remoteDeployAndRun();
            }   
        } else {
            if (options.isDebugMode()) {
                conn.initKDP(options.getClassPath(), options.getDebuggingPort());    
            }
        }
    }

    private boolean remoteDeployNeeded () {
        return !DeviceConnectionManager.getInstance().isEmulator(
                configuration.getDeviceName());
    }

    private void handleJamCommand() {
        String command = options.getJamCommand();
        // A null or empty command does nothing here: remoting is not started and conn is not
        // closed.
        if (command != null && !"".equals(command)) {
            initializeRemoting();

            try {
                AppManagerService remoteAppManager = (AppManagerService) getRemoteObject(
                        "AppManager", AppManagerService.class);

                ODTSecurityManager remoteSecurityManager =
                        getRemoteObject("SecurityManager", ODTSecurityManager.class);

                // The security check runs before any app-manager call. On a SecurityException the
                // message is printed and the command skipped, but teardown below still runs.
                runSecurityCheck(remoteSecurityManager);

                handleJamCommand(remoteAppManager);
            } catch (CommException e) {
                // When this is thrown, the teardown below does not run.
                throw new IllegalStateException("Communication error.", e);
            } catch (SecurityException e) {
                System.out.println("Security Error: " + e.getMessage());
            }

            // The dispatch loop is stopped before the device connection's streams are closed.
            handlingThread.stopHandlerAndDisconnect();
            conn.close();
        }
    }

    /**
     * Deploys the installation package file using the remoting mode and runs it
     */
    private void remoteDeployAndRun() {
        // installation
        initializeRemoting();
        // Without a JAD path this only connects and then disconnects.
        if (options.getJadPath() != null) {
            startApplication();
        }
        handlingThread.stopHandlerAndDisconnect();
        conn.close();
    }

    private void initializeRemoting() {
        DeviceConnection.StreamConnection remotingConnection = waitForRemotingConnection();

        handlingThread = new HandlingThread(remotingConnection);
        // The lock is taken before start(), so the notifyAll in run() cannot happen before wait
        // begins. The wait is capped at 500 ms, after which startup continues even if the handler
        // is not ready yet.
        synchronized (handlingThread) {
            handlingThread.start();

            try {
                handlingThread.wait(500);
            } catch (InterruptedException e) {
                // Empty
            }
        }
    }

    private void createVMConnection() {
        DeviceConnectionManager man = DeviceConnectionManager.getInstance();
        conn = man.getDeviceConnection(configuration, options);
    }

    private DeviceConnection.StreamConnection waitForRemotingConnection() {
        // open is retried every 3 s until it succeeds. Only DeviceConnection.Exception is retried;
        // any other exception propagates.
        DeviceConnection.StreamConnection remotingConnection = 
            conn.getRemotingConnection();

        int counter = 0;
        while (shouldWait) {
            try {
                if (counter == 0) {
                    System.out.print("\nPlease start the ODTAgent Midlet...");
                } else {
                    System.out.print(".");
                }
                // The counter cycles 0 to 4, so the prompt prints on tries 1, 6, 11 and dots print
                // in between, which is roughly one prompt every 15 s.
                counter = (counter + 1) % 5;
                remotingConnection.open();
                System.out.println("\nConnected to agent!");
                shouldWait = false;
                return remotingConnection;
            } catch (DeviceConnection.Exception e) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    // Ignore
                }
            }
        }
        // Reached only when shouldWait was already false on entry.
        return null;
    }

    private void startApplication() {
        try {
            AppManagerService remoteAppManager = 
                (AppManagerService) getRemoteObject(
                    "AppManager", AppManagerService.class);

            ODTSecurityManager remoteSecurityManager = 
                getRemoteObject("SecurityManager", ODTSecurityManager.class);

            runSecurityCheck(remoteSecurityManager);

            // Gives the local JAD file a URL, which is handed to the device.
            InstallServer minisrv = new InstallServer();
            minisrv.start(new File(options.getJadPath())); 

            if (!options.isDebugMode()) {
                remoteAppManager.executeMIDletSuite(
                        minisrv.getApplicationURL(), true, null, 0);
            } else {
                // The debugger is attached before the debug-enabled launch.
                conn.initKDP(options.getClassPath(), options.getDebuggingPort());
                remoteAppManager.executeMIDletSuite(
                        minisrv.getApplicationURL(), true, null, 
                        1/*debugging enabled */);
            }
        } catch (CommException e) {
            System.out.println("Communication Error: " + e.getMessage());
        } catch (SecurityException e) {
            System.out.println("Security Error: " + e.getMessage());
        } catch (AppManagerServiceException e) {
            System.out.println("Security Error: " + e.getMessage());
        }
     }

    private void runSecurityCheck(ODTSecurityManager securityManager) throws CommException {
        // The version must equal SUPPORTED_API_VERSION exactly. A PIN is requested only when the
        // device asks for one.
        if (securityManager.getAPIVersion() != SUPPORTED_API_VERSION) {
            throw new SecurityException("Incopatible device interface version.");
        } else if (securityManager.requiresPinAuthentication()) {
            if (!securityManager.verifyPin(requestUserPin())) {
                throw new SecurityException("PIN validation failed.");
            }
        }
    }
    
    private int installApplication(AppManagerService remoteAppManager, String dir) 
       throws CommException {
                
        boolean isJARinJAD = false;
        int ret = -1;
        
        // A value that is not a URL is treated as a local file and exposed through a temporary
        // InstallServer. A URL is passed straight to the device.
        if (!InstallServer.isURL(dir)) {
            isJARinJAD = true;
        }
        
       
        if (isJARinJAD) {                 
            InstallServer minisrv = new InstallServer();
            minisrv.start(new File(dir));

            try {
                // Here Exception is java.lang.Exception, so every failure, including
                // CommException, is printed and ret stays -1.
                ret = remoteAppManager.installMIDletSuite(
                        minisrv.getApplicationURL(), true);
            } catch  (Exception e) {
                e.printStackTrace();
            }

            // Stopped after the install attempt whether or not it succeeded, since exceptions are
            // caught above.
            minisrv.stop();
        } else {
            try {
                ret = remoteAppManager.installMIDletSuite(dir, true);
            } catch  (Exception e) {
                e.printStackTrace();
            } 
        }
        return ret; 
    }    

    private void handleJamCommand(AppManagerService remoteAppManager )
       throws CommException {
         
        try {
            
            // Commands are matched case-sensitively, and an unrecognised command does nothing.
            if ("run".equals(options.getJamCommand())) {
                try {
                    remoteAppManager.runMIDletSuite(
                            Integer.valueOf(options.getJamValue()).intValue(), 
                            null, 0);
                } catch (NumberFormatException e) {
                    remoteAppManager.runMIDletSuite(
                            options.getJamValue(), 
                            null, 0);
                } 
            } else if ("install".equals(options.getJamCommand())) {
                installApplication(remoteAppManager, options.getJamValue());
            } else if ("remove".equals(options.getJamCommand())) {
                try {
                    // A numeric value is taken as a suite id; anything else is passed through as a
                    // name.
                    remoteAppManager.removeMIDletSuite(
                            Integer.valueOf(options.getJamValue()).intValue());
                } catch (NumberFormatException e) {
                    remoteAppManager.removeMIDletSuite(options.getJamValue());
                } 
            } else if ("storageNames".equals(options.getJamCommand())) {
                for (String s: remoteAppManager.getStorageNames()) {
                    System.out.println(s);
                }
            } else if ("transient".equals(options.getJamCommand())) {
                InstallServer minisrv = new InstallServer();
                minisrv.start(new File(options.getJamValue()));                    
                remoteAppManager.executeMIDletSuite(minisrv.getApplicationURL(), true, null, 0);                    
            } else if ("list".equals(options.getJamCommand())) {
                for (String s: remoteAppManager.getInstalledAppList()) {
                    System.out.println(s);
                }
            }
        } catch (AppManagerServiceException e) {
            System.out.println("Security Error: " + e.getMessage());
        } 
    }
    
    private String requestUserPin() {
        String pin = JOptionPane.showInputDialog("Enter pin displayed on phone:");
        // A cancelled dialog returns null, which is sent to the device as an empty PIN.
        if (pin == null) {
            return "";
        }
        return pin;
    }
    
    public int getReturnCode() {
       // Precondition: the controller has been started, so that conn is set.
       return this.conn.getReturnCode();
    }

}
