package com.sun.kvem.cdc;

import com.sun.kvem.DeviceActivation;
import com.sun.kvem.IconManager;
import com.sun.kvem.Orientation;
import com.sun.kvem.OrientationSupport;
import com.sun.kvem.ScreenState;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Static bridge between the emulated runtime and the emulator screens, icons and cursor.
 */
public class GraphicsBridge {
    public static final Logger LOGGER = Logger.getLogger(GraphicsBridge.class);
    
    private static DeviceActivation deviceActivation;
    static final Map<Integer, GraphicsDescriptor> map = new HashMap<Integer, GraphicsDescriptor>();
    private static int delay;
    private static OrientationSupport orientationSupport;

    static JComponent screenComponent = null;
    private static IconManager iconManager = null;

    public GraphicsBridge() {
    }
    
    /**
     * Instance method writing a static field, so the last instance to call it sets the value for
     * every caller.
     */
    public void setOrientationSupport(OrientationSupport orientationSupport) {
		GraphicsBridge.orientationSupport = orientationSupport;
	}

    /**
     * Sets the delay.
     *
     * @param delay the delay in milliseconds before each frame is drawn
     */
    public static void setDelay(int delay) {
        GraphicsBridge.delay = delay;
    }

    /**
     * Sets the deviceActivation.
     *
     * @param deviceActivation The deviceActivation to set
     */
    public static void setDeviceActivation(DeviceActivation deviceActivation) {
        GraphicsBridge.deviceActivation = deviceActivation;
    }

    /**
     * Sets the screenComponent.
     *
     * @param screenComponent The screenComponent to set
     */
    public static void setScreenComponent(JComponent screenComponent) {
        GraphicsBridge.screenComponent = screenComponent;
    }

    /**
     * Sets the iconManager.
     *
     * @param iconManager The iconManager to set
     */
    public static void setIconManager(IconManager iconManager) {
        GraphicsBridge.iconManager = iconManager;
    }

    /**
     * Ids come from a shared counter, so the first descriptor added gets 0. The drawing and
     * refresh shortcuts for the primary screen depend on that id.
     */
    public void addGraphicsDescriptor(GraphicsDescriptor gp) {
        int id = GraphicsDescriptor.nextID();
        map.put(id, gp);
        gp.setId(id);
    }

    /**
     * Check to see if a descriptor exists for a specific ID
     *
     * @return the graphics descriptor for the specified id, or null if one does not exist.
     */
    public static GraphicsDescriptor findGraphicsDescriptor(int id) {
        return map.get(id);
    }

   
    /**
     * Marks the device as active, if a device activation has been set.
     */
    public static void initialize() {
        if (deviceActivation != null) {
            deviceActivation.setActiveWithLock(true);
        }
    }


    /**
     * Draws the primary screen from a buffer of ARGB8888 data.
     *
     * @param buffer  the byte buffer
     */
    public static synchronized void drawFrameBuffer32(ByteBuffer buffer) {
         //ID 0 is always the primary screen ID
         drawRGB32Data(buffer, 0);
    }

    /**
     * Draws the given screen from a buffer of ARGB8888 data, after waiting for the configured delay.
     *
     * @param buffer        the byte buffer
     * @param screenId      the id of the screen to draw
     */
    public static synchronized void drawRGB32Data(ByteBuffer buffer, int screenId) {
        try {
            // The sleep throttles every frame by the configured delay; an interrupt is swallowed
            // and the frame is still drawn.
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
        }
        // No null check: an unknown screen id throws NullPointerException here, unlike the query
        // methods which fall back to defaults.
        GraphicsDescriptor gp = findGraphicsDescriptor(screenId);
        gp.drawRgb32(buffer);
    }

     /**
     * Draws the primary screen from a buffer of RGB565 data.
     *
     * @param buffer        the byte buffer
     */
    public static synchronized void drawFrameBuffer16(ByteBuffer buffer) {
         //ID 0 is always the primary screen ID
         drawRGB16Data(buffer, 0);
    }

    /**
     * Draws the given screen from a buffer of RGB565 data, after waiting for the configured delay.
     * The frame is ignored while an orientation change is still in progress.
     *
     * @param buffer        the byte buffer
     * @param screenId      the id of the screen to draw
     */
    public static synchronized void drawRGB16Data(ByteBuffer buffer, int screenId) {
        // The 32-bit path has no orientation check, so only 16-bit frames are dropped during a
        // rotation.
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
        }
        // Frames that arrive while a rotation is still settling are dropped rather than drawn with
        // the old geometry; this needs setOrientationSupport to have been called first, or it
        // throws NullPointerException.
        if(orientationSupport.isOrientationChangeCompleted()) {
        	GraphicsDescriptor gp = findGraphicsDescriptor(screenId);
            gp.drawRgb16(buffer);
        } else {
        	LOGGER.warn("drawRGB16Data ignored");
        }
    }

    /**
     * Notifies the given screen and the orientation support that the screen has been rotated.
     *
     * @param displayId     the display which has changed
     * @param reverseOrientation is the orientation reversed?
     * @param upsideDown is the device upside down?
     */
    public static synchronized void screenRotated(int displayId, boolean reverseOrientation, boolean upsideDown) {
        LOGGER.info("screen rotated: upsideDown="+upsideDown+", reverseOrientation="+reverseOrientation);
        // The descriptor is told first and the orientation support second, so the screen has the
        // new orientation before frames are accepted again.
        Orientation orientation = toOrientation(reverseOrientation, upsideDown);
    	GraphicsDescriptor gd = findGraphicsDescriptor(displayId);
    	gd.screenRotated(orientation);
    	orientationSupport.setActiveOrientation(orientation);
    }

    /**
     * Maps the two flags to four orientations: neither gives NORMAL, reverse only gives LEFT,
     * upside down only gives UPSIDE_DOWN, both give RIGHT.
     */
    private static Orientation toOrientation(boolean reverseOrientation, boolean upsideDown) {
    	Orientation orientation;
    	if(upsideDown) {
    		orientation = reverseOrientation ? Orientation.RIGHT : Orientation.UPSIDE_DOWN;
    	} else {
    		orientation = reverseOrientation ? Orientation.LEFT : Orientation.NORMAL;
    	}
    	return orientation;
	}

	/**
     * Used by the emulators for getting the display parameters of the primary display.
	 *
     * @return the displayParams values array
     */
    public static int[] getDisplayParams() {
        return getScreenParams(0);
    }

    /**
     * Used by the emulators for getting the screen parameters.
     *
     * @return the screenParams values array, or an array of zeros if the screen does not exist
     */
    public static int[] getScreenParams(int screenId) {
        GraphicsDescriptor gd = findGraphicsDescriptor(screenId);

        if (gd == null) {
            // Seven zeros, matching the length of the array a descriptor returns, so callers can
            // index it without checking for a missing screen.
            return new int[] {0, 0, 0, 0, 0, 0, 0};
        }

        return gd.getScreenParams();
    }

    /**
     * Used by the emulators for getting an array with all the screens id.
     *
     * @return the array with all the screen ids
     */
    public static int[] getAllScreenIds() {
        // Descriptors are never removed from the map, so this lists every screen ever added,
        // including absent ones.
        int[] screenIds = new int[map.keySet().size()];

        int i = 0;
        for (Integer id : map.keySet()) {
            screenIds[i++] = id;
        }

        return screenIds;
    }

    /**
     * Used by the emulators for getting the current hardware state of the given screenId
     *
     * @return the screen state, as defined in <code>ScreenState</code>
     */
    public static int getScreenHardwareState(int screenId) {
        GraphicsDescriptor gd = findGraphicsDescriptor(screenId);

        if (gd == null) {
            // An unknown id reports ABSENT, the same as a screen that is not attached.
            return ScreenState.ABSENT.getValue();
        }

        return gd.getScreenState().getValue();
    }

    /**
     * Used by the emulators for getting an array with all the screens id that
     * currently have a screen attached to it.
     *
     * @return the array with all the screen ids
     */
    public static int[] getScreenIds() {
        // Two passes over the map: the first sizes the array, the second fills it. Both use the
        // same condition and must stay in step, or the fill overruns or leaves trailing zeros.
        int count = 0;

        for (Integer id : map.keySet()) {
            if (map.get(id).getScreenState() != ScreenState.ABSENT) {
                count++;
            }
        }

        int[] screenIds = new int[count];

        int i = 0;
        for (Integer id : map.keySet()) {
            if (map.get(id).getScreenState() != ScreenState.ABSENT) {
                screenIds[i++] = id;
            }
        }

        return screenIds;
    }

    /**
     * Used by the emulators for getting id of the primary screen
     *
     * @return the screen id, or -1 if there is no primary screen
     */
    public static int getPrimaryScreenId() {
        // HashMap order is not defined, so if several descriptors are marked primary, any one of
        // them may be returned. Descriptors are primary by default.
        for (Integer id : map.keySet()) {
            if (map.get(id).isPrimary()) {
                return id;
            }
        }

        return -1;
    }

    /**
     * Used by the emulators for getting the screen name with the given id
     *
     * @return the screen name
     */
    public static String getScreenName(int screenId) {
        // Returns null for an unknown id rather than a default name.
        GraphicsDescriptor gd = map.get(screenId);

        if (gd != null) {
            return gd.getName();
        }

        return null;
    }

    /**
     * Repaints a rectangular area of the primary screen.  The
     * parameters define the rectangle.
     *
     * @param x x coordinate of the rectangle
     * @param y y coordinate of the rectangle
     * @param w width of the rectangle
     * @param h height of the rectangle
     */
    public static void refresh(int x, int y, int w, int h) {
        refreshDisplay(0, x, y, w, h);
    }

    public static void refreshDisplay(int screenId, int x, int y, int w, int h) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("refresh() called for id="+screenId+" x="+x+" y="+y+" w="+w+" h="+h);
        }

        // An unknown screen id throws NullPointerException.
        GraphicsDescriptor gp = findGraphicsDescriptor(screenId);
        gp.refresh(x, y, w, h);
    }

    /**
     * Sets the mouse cursor of the screen component to the given predefined cursor type,
     * falling back to the crosshair cursor for an invalid type.
     *
     * @param id int
     */
    public static void setMouseCursor(int id) {
        try {
            // getPredefinedCursor rejects ids outside the predefined range with
            // IllegalArgumentException, which lands on the crosshair cursor. Throws
            // NullPointerException if no screen component has been set.
            screenComponent.setCursor(Cursor.getPredefinedCursor(id));
        } catch (IllegalArgumentException ex) {
            screenComponent.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        }
    }

    /**
     * Returns the screen resolution of the primary display (which has the id=0).
     * See <code>getDisplayResolution</code> for details.
     * 
     * @return The resolution in dots per inch
	 * @deprecated Use <code>getDisplayResolution</code> instead.
     */
    @Deprecated
    public static int getScreenResolution() {
        return getDisplayResolution(0);
    }
    
    /**
     * Returns the screen resolution for a specific display
     * @param displayId
     * @return The resolution in dots per inch
     */
    public static int getDisplayResolution(int displayId) {
    	// The lookup result is discarded; the resolution comes from device properties and does not
    	// depend on the display.
    	findGraphicsDescriptor(displayId);
    	return GraphicsDescriptor.getDisplayResolution();    	
    }

    /**
     * Emits a beep.
     */
    public static void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Displays a trusted icon on the secure domain icon, or removes it
     */
    public static void drawTrustedIcon(boolean trusted) {
        if (iconManager != null) {
            iconManager.setIconState("domain", (trusted ? "trusted" : "off"));
        }
    }

    /**
     * Displays a "shutter feedback" icon, or shows the "shutter enabled" icon instead
     *
     * @param visible
     */
    public static void drawShutterFeedbackIcon(boolean visible) {
        if (iconManager != null) {
            // Hiding feedback falls back to the enabled state, not off.
            iconManager.setIconState("shutter", (visible ? "on" : "enable"));
        }
    }

    /**
     * Displays a "shutter enabled" icon, or removes it
     *
     * @param visible
     */
    public static void drawShutterEnabledIcon(boolean visible) {
        if (iconManager != null) {
            iconManager.setIconState("shutter", (visible ? "enable" : "off"));
        }
    }

    /**
     * Indicates the setting for the flash icon, or removes it.
     * Mode 0 removes the icon; 1 to 6 select no, auto, autoRed, force,
     * forceRed and reduced. Other values are ignored.
     *
     * @param mode one of the flash mode values
     */
    public static void drawFlashIcon(int mode) {
        if (iconManager != null) {
            // Modes outside 0 to 6 leave the icon unchanged.
            switch(mode){
                case 0:
                    iconManager.setIconState("flash", "off");
                    break;
                case 1:
                    iconManager.setIconState("flash", "no");
                    break;
                case 2:
                    iconManager.setIconState("flash", "auto");
                    break;
                case 3:
                    iconManager.setIconState("flash", "autoRed");
                    break;
                case 4:
                    iconManager.setIconState("flash", "force");
                    break;
                case 5:
                    iconManager.setIconState("flash", "forceRed");
                    break;
                case 6:
                    iconManager.setIconState("flash", "reduced");
                    break;
            }
        }
    }
}
