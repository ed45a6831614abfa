package com.sun.kvem.environment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for device connection encapsulation.
 * 
 * It defines two main connections:
 * <ul>
 * <li>the <b>remoting connection</b> is used for calling methods remotely
 * on the Java platform device (e.g. to install an application)</li>
 * <li>the <b>debugger connection</b> whose usage depends on the concrete
 * implementation of {@link #initKDP(String, int)} 
 * (KDP connection, connection to real device, etc.)</li> 
 * </ul>
 */
public abstract class DeviceConnection {

    /**
     * Joined to ToolkitDirs.LIB with plain concatenation, without adding a separator.
     */
    public static final String KDP_CLASS_PATH =  ToolkitDirs.LIB + "kdp.jar";
    
    /**
     * Represents an abstraction of a stream connection to the device.
     */
    public interface StreamConnection {
        InputStream getInputStream();
        OutputStream getOutputStream();

        void open();
        void close();
    }

    /**
     * Inside this class, the name Exception means this unchecked type, not java.lang.Exception.
     * The catch in close() therefore handles only this type.
     */
    public static class Exception extends RuntimeException {
        public Exception(String message, Throwable e) {
            super(message, e);
        }

        public Exception(String message) {
            super(message);
        }
    }
    
    // registered streams that will be closed when close()
    // is invoked
    private java.util.List<StreamConnection> connections = new ArrayList();
    
    public abstract StreamConnection getRemotingConnection();

    public abstract StreamConnection getDebuggerConnection();

    /**
     * Returns the return code from the Java platform VM after it has reached shutdown
     */ 
    public abstract int getReturnCode();

    /**
     * Attach the debugger (if such step is needed for a specific implementation) 
     */
    public abstract void initKDP(String classpath, int debugPort);

    /**
     * Allows subclasses to register connections that will automatically
     * be closed by the {@link #close()} method
     * 
     * @param connection the connection that will be registered
     * @return the connection that will be registered
     */
    protected StreamConnection registerConnection(StreamConnection connection) {
        // Connections are kept in registration order, and close() closes them first-registered
        // first.
        connections.add(connection);
        return connection;
    }
    
    /**
     * Closes all registered connections.
     */
    public void close() {
        // Each connection is removed before it is closed, so it is closed at most once and a
        // second close() does nothing. A DeviceConnection.Exception from one close does not stop
        // the rest; other runtime exceptions propagate.
        while (connections.size() > 0) {
            StreamConnection connection = connections.remove(0);
            try {
                connection.close();
            } catch (Exception ignore) {
            }
        }
    }
}
