/*
 * Base for the emulator's device screens: a static registry holds an internal screen in slot 0
 * and, when the device property "external" is true, an external screen in slot 1. getInstance
 * lazily builds and initializes both, and callers then receive whichever screen is currently
 * active; setMainScreen switches that choice and repaints the newly active face. The active flag,
 * the changed flag and the Swing component are static and shared by both screens, while colours,
 * full-screen mode, face pane and update policy belong to each instance. Subclasses supply
 * drawing, sizing and soft-button storage.
 */
package com.sun.kvem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public abstract class Screen {
    private ScreenUpdatePolicy updatePolicy = new NoScreenUpdatePolicy();
    /**
     * Slot 0 is the internal screen; slot 1 stays null unless the device has an external screen.
     */
    protected static Screen[] instances = new Screen[2];

    private static JComponent component;

    private java.awt.Color foreground = java.awt.Color.black;
    private java.awt.Color background = java.awt.Color.white;

    private boolean fullScreenMode = false;

    private static boolean isInternalActive = true;
    private static boolean hasExternal;
    /**
     * Starts true, so the first check after startup reports a change; setScreenChanged resets it.
     */
    private static boolean screenChanged = true;
    private JComponent facePane = null;


    /**
     * Returns the screen that is not currently active, or null without an external screen; for
     * example, with the internal screen active it yields slot 1.
     */
    public static Screen getPrevInstance() {
        if (isInternalActive && hasExternal) return instances[1];
        else if (!isInternalActive && hasExternal) return instances[0];
        
        return null;
    }

    public static Screen getInstance() {
        Object instance;
        
        // The property is reread on every call, so hasExternal follows the device setting each
        // time, not only when the screens are first created.
        hasExternal = Device.getBooleanProperty("external", false);

        synchronized (Screen.class) {
            // If there's no mainscreen, initialise
            if (instances[0] == null) {
                String screenClassName = "com.sun.kvem.ScreenImplMMAPI";
                
                try {
                    // The MMAPI-capable implementation is loaded by name; if either creation
                    // throws, the catch replaces both slots with plain ScreenImpl objects, so the
                    // two screens always end up with the same type.
                    instance = Class.forName(screenClassName).newInstance();
                    instances[0] = (Screen)instance;
                    if (hasExternal) {
                        instance = Class.forName(screenClassName).newInstance();
                        instances[1] = (Screen)instance;
                    }
                }
                catch (Exception ex) {
                    instances[0] = new ScreenImpl();
                    if (hasExternal) {
                        instances[1] = new ScreenImpl();
                    }
                }

                // Initialization runs only once, inside the lock, with true marking the primary
                // screen and false the external one.
                instances[0].initialize(true);
                
                if (hasExternal) {
                    instances[1].initialize(false);
                }
            }
        }

        // The caller gets the active screen: slot 1 only when an external screen exists and is
        // active, otherwise slot 0.
        if (!isInternalActive && hasExternal) {
            return instances[1];
        }
        else {
            // Return instances[0] as the main instance.
            return instances[0];
        }
    }

    /**
     * Always returns the internal screen, creating the pair first if no earlier call has done so.
     */
    public static Screen getMainScreen() {
        if (instances[0] == null) {
            getInstance();
        }
        return instances[0];
    }

    public static void setMainScreen(boolean internal) {
        // Nothing happens when the requested screen is already active, or when the external
        // screen is requested and the device has none. Otherwise the change is flagged, active
        // states are swapped, and the face of the newly active screen is repainted.
        if (isInternalActive != internal && (internal || hasExternal)) {
            screenChanged = true;
            isInternalActive = internal;
            if (isInternalActive) {
                instances[0].setActive(true);
                if (hasExternal) {
                    instances[1].setActive(false);
                }
                instances[0].updateFace();
            } else {
                instances[0].setActive(false);
                if (hasExternal) {
                    instances[1].setActive(true);
                }
                instances[1].updateFace();
            }

        }
    }

    public static boolean isMainScreen() {
        return isInternalActive;
    }

    public static boolean hasExternalScreen() {
        return hasExternal;
    }

    public static boolean isScreenChanged() {
        return screenChanged;
    }

    public static void setScreenChanged(boolean b) {
        screenChanged = b;
    }


    static void setComponent(JComponent component) {
        Screen.component = component;
    }

    // Limit subclass visibility
    protected Screen() {}

    protected abstract void initialize(boolean isPrimary);
    public abstract Graphics2D getDisplayGraphics();
    public abstract Graphics2D getFaceGraphics();
    public abstract BufferedImage getFaceImage();

    /**
     * Whichever instance this is called on, the label goes to both screens so their soft buttons
     * match; this form passes no alternate label.
     */
    public void setSoftButtonLabel(int button, String label) {
        instances[0].setScreenSoftButtonLabel(button, label, null);
        if (hasExternal) {
            instances[1].setScreenSoftButtonLabel(button, label, null);
        }
    }

    public void setSoftButtonLabel(int button, String label, String alt){
        instances[0].setScreenSoftButtonLabel(button, label, alt);
        if (hasExternal) {
            instances[1].setScreenSoftButtonLabel(button, label, alt);
        }
    }

    public abstract void setScreenSoftButtonLabel(int button, String label, String alt);
    public abstract String getSoftButtonLabel(int button);
    public abstract int getSoftButtonCount();

    public abstract Dimension getDisplaySize();
    public JComponent getComponent() {
        return component;
    }

    public static JComponent getStaticComponent() {
        return component;
    }

    public abstract Rectangle getFaceBoundsInComponent();
    public abstract Dimension getFaceSize();

    /**
     * Reports the internal screen's face size even when called on the external screen.
     */
    public Dimension getMainFaceSize() {
        return (instances[0].getFaceSize());
    }

    public abstract Rectangle getDisplayBoundsInFace();
    public abstract boolean isColor();
    public abstract int getColorCount();
    public abstract int getAlphaLevelCount();
    public abstract void setVisible(boolean b);
    public abstract void setIconState(String name, String state);
    public abstract void updateDisplay(int x, int y, int width, int height);
    public abstract void updateDisplay();
    public abstract void updateFace();
    public abstract void updateFace(int x, int y, int width, int height);
    protected abstract void paint(Graphics g);
    public abstract void paint(int screenNumber, Graphics g);

    public java.awt.Color getFaceBackgroundColor() {
        return background;
    }

    public void setFaceBackgroundColor(java.awt.Color c) {
        this.background = c;
    }

    public java.awt.Color getFaceForegroundColor() {
        return foreground;
    }

    public void setFaceForegroundColor(java.awt.Color c) {
        this.foreground = c;
    }

    /**
     * The policy is per instance; installing one redraws this screen's display at once.
     */
    public void setScreenUpdatePolicy(ScreenUpdatePolicy p) {
        updatePolicy = p;
        updateDisplay();
    }

    public ScreenUpdatePolicy getScreenUpdatePolicy() {
        return updatePolicy;
    }


    public int getGraphicsPrimLatency() {
        return 0;
    }

    public void setGraphicsPrimLatency(int l) {
    }
    
    public void setFullScreenMode(boolean fullScreen) {
        this.fullScreenMode = fullScreen;
    }

    public boolean isFullScreenMode() {
        return fullScreenMode;
    }

    public void setFacePane(JComponent facePane) {
        this.facePane = facePane;
    }

    protected JComponent getFacePane(Screen screen) {
        return facePane;
    }

    public abstract void setActive(boolean b);

    protected abstract boolean isActive();

    /**
     * Default policy of every new screen; its face updates do nothing.
     */
    class NoScreenUpdatePolicy implements ScreenUpdatePolicy {
        public void updateFace(int x, int y, int width, int height) {}

        public void updateFace() {}
    }

    public Screen getMainInstance(){
        return instances[0];
    }
    
    /**
     * Null when the device has no external screen.
     */
    public Screen getSecondInstance(){
        return instances[1];
    }


    /** Clear the display (not the face). */
    public abstract void clear(Graphics g);
        
}
