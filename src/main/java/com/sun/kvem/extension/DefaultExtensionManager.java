/*
 * Forwards listener registration and removal to one EventMulticaster. getEventMulticaster returns
 * that same object as an EmulatorListener, so callers get the instance that holds the
 * registrations.
 */
package com.sun.kvem.extension;

/**
 *  Default implementation of ExtensionModule Manager
 */
public class DefaultExtensionManager implements ExtensionModuleManager {

    private EventMulticaster multicaster = new EventMulticaster();
    
    public void addEmulatorListener(EmulatorListener listener)
    {
        multicaster.addEmulatorListener(listener);
    }

    public void removeEmulatorListener(EmulatorListener listener)
    {
        multicaster.removeEmulatorListener(listener);
    }

    public EmulatorListener getEventMulticaster()
    {
        return multicaster;
    }
    
}
