package com.sun.kvem.extension;

/**
 * A default implementation of the ExtensionModuleManager interface.
 */
public class DefaultExtensionManager implements ExtensionModuleManager {
    /** The multicaster tracking the listeners. */
    private EventMulticaster multicaster = new EventMulticaster();
    
    /**
     * Register a listener for the events.  
     * @param el the <code>EmulatorListener</code> to register.
     * @see #removeEmulatorListener
     */
    public void addEmulatorListener(EmulatorListener el) {
        // All registration is delegated to the multicaster, so the object returned by
        // getEventMulticaster delivers each event to every listener registered here.
        multicaster.addEmulatorListener(el);
    }
    
    /**
     * Remove the registration for the specified <code>EmulatorListener</code>.
     * @param el the <code>EmulatorListener</code> to un-register.
     * @see #addEmulatorListener
     */
    public void removeEmulatorListener(EmulatorListener el) {
        multicaster.removeEmulatorListener(el);
    }
    
    /**
     * Return the event multicaster used by this manager.
     * @return the EventMulticaster instance used by this manager
     */
    public EmulatorListener getEventMulticaster() {
        // Events fired on this object reach the registered listeners, so callers fire emulator
        // events through it rather than through the manager itself.
        return multicaster;
    }
}
