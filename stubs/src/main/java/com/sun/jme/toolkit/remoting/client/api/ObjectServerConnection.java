package com.sun.jme.toolkit.remoting.client.api;

/**
 * Stand-in for the client API of the toolkit's device manager remoting library (not here): a
 * connection to the object server of a device manager, handed in by the host program. It finds
 * remote objects by interface and name and routes callbacks from them.
 */
public interface ObjectServerConnection {

    /** Returns a proxy of the remote object of that type and name, or null. */
    Object findObject(Class type, String name) throws Exception;

    /** Registers callback with the remote object name, through registration. */
    <T> void registerCallback(String name, Class<T> type, T callback,
                              CallbackRegistration<T, Object> registration) throws Exception;

    void unregisterCallback(String name, Object callback) throws Exception;
}
