/*
 * Registers and unregisters ScreenExtension post-paint hooks on a screen.
 */
package com.sun.kvem;

public interface ScreenExtensionManager {

    public void addScreenExtension(ScreenExtension r); 
    
    public void removeScreenExtension(ScreenExtension r);
}
