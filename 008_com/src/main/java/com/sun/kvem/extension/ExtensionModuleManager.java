package com.sun.kvem.extension;

/**
 * An interface for classes that manage extension modules for KToolbar,
 * in particular register EmulatorListeners that work with extension modules.
 */
public interface ExtensionModuleManager extends EmulatorEventGenerator {
	
	/**
	 * Register a listener for emulator events.
	 * @param el EmulatorListener to register.
	 */
	void addEmulatorListener(EmulatorListener el);

	/**
	 * Remove a listener's registration.
	 * @param el EmulatorListener to remove.
	 */	
	void removeEmulatorListener(EmulatorListener el);
}
