/*
 * Emulates a device face as a Swing panel: the constructor loads the default skin and the optional
 * pressed, highlighted and network-indicator images from device resources, builds the input
 * controls from device properties and caches the screen region. Mouse and key events go to the
 * controls in order. While the panel is active, keys that no control accepts go to the device
 * event dispatcher. Painting redraws the skin border, the indicator and the controls only when the
 * clip reaches outside the screen region, and it always lets the screen paint. Event coordinates
 * are divided by the scale property and drawing coordinates are multiplied by it.
 */
package com.sun.kvem;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.JPanel;

public class EMDevice extends JPanel implements KeyListener {
    /**
     * The class object comes from classForName, so a lookup failure surfaces as
     * NoClassDefFoundError during class initialisation.
     */
    private static final Debug debug = Debug.create (classForName("com.sun.kvem.EMDevice")); // NOI18N
    /**
     * Shown when the panel is inactive or when the pointer is over no control's active region.
     */
    private static final Cursor baseCursor =
	Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * Built once at the end of the constructor. Array order matters because mouse and key
     * delegation stop at the first control that accepts the event.
     */
    private DeviceInput[] controls;
    private BufferedImage defaultSkin;
    /**
     * When the resource is missing or fails to load, this holds the very same object as
     * defaultSkin. The identity checks before the media-tracker wait depend on that.
     */
    private BufferedImage pressedSkin;
    private BufferedImage highlightedSkin;
    /**
     * Held in scaled component pixels: paint compares it with clip bounds directly, while
     * isInScreen and getLocationInScreen convert unscaled coordinates to and from it.
     */
    private Rectangle screenRegion = new Rectangle();
    /**
     * Unscaled component pixels per screen cell along x and y, each defaulting to 1. Both are used
     * as divisors in getLocationInScreen, so a configured 0 makes that method throw
     * ArithmeticException.
     */
    private Point screenPixelRatio = new Point();
    /**
     * Integer magnification with a default of 1. Incoming event coordinates are divided by it, and
     * skin, indicator and clip coordinates are multiplied by it.
     */
    private final int scale = Device.getIntegerProperty("scale", 1); //NOI18N
    /**
     * While false, mouse events are dropped, the cursor stays at baseCursor, and every key except
     * the resume key is ignored.
     */
    private boolean active = false;
    /**
     * Swapped by setBacklight between defaultSkin and highlightedSkin. The reader
     * getCurrentSkinImage is synchronized on the same monitor.
     */
    private Image currentSkin;
    private Image indicatorImage;
    /**
     * The indicator bounds are in unscaled skin pixels and are multiplied by scale when drawn.
     * Bounds that netindicator.bounds does not set stay 0.
     */
    private int indicatorX;
    private int indicatorY;
    private int indicatorWidth;
    private int indicatorHeight;

    // last set state of light indicator
    private boolean lastLightMode = false;
    // last set state of network indicator
    private boolean lastNetworkIndicatorMode = false;


    private static final String MIDLET_SUSPEND_ALL_KEY = "midlet.SUSPEND_ALL"; //NOI18N
    private static final String MIDLET_RESUME_ALL_KEY = "midlet.RESUME_ALL"; //NOI18N
    private static final String MIDLET_SUSPEND_ALL_VALUE_DEFAULT = "VK_F6"; //NOI18N
    private static final String MIDLET_RESUME_ALL_VALUE_DEFAULT = "VK_F7"; //NOI18N
    /**
     * Both key names are read once at class load, with defaults used when the device properties
     * lack them. They are turned into key codes through KeyCode.decode each time a key event is
     * compared.
     */
    private static final String MIDLET_SUSPEND_ALL_VALUE = Device.getProperty(MIDLET_SUSPEND_ALL_KEY, MIDLET_SUSPEND_ALL_VALUE_DEFAULT);
    private static final String MIDLET_RESUME_ALL_VALUE = Device.getProperty(MIDLET_RESUME_ALL_KEY, MIDLET_RESUME_ALL_VALUE_DEFAULT);


    public EMDevice() {
	MediaTracker tracker = new MediaTracker (this);
	Screen.setComponent (this);

	// Unlike the other images, the default skin is mandatory: without it the panel cannot be
	// constructed.
	URL url = Device.getResource("default_image");
	if (url == null)
	    throw new MissingResourceException(
		    ToolkitResources.getString(
			"MISSING_PROPERTY"),
			"", "default_image");

	int width;
	int height;
	try {
	    // Load the skin image
	    Image im = Toolkit.getDefaultToolkit().getImage(url);
	    tracker.addImage(im, 0);
	    // Blocking until the image has loaded makes getWidth and getHeight return real dimensions
	    // rather than the -1 that AWT reports for an image that is not yet known.
	    tracker.waitForID(0);

	    width = im.getWidth(this);
	    height = im.getHeight(this);

	    // The image is copied into an ARGB buffer of the same size. Every later skin is drawn into
	    // a buffer of exactly these dimensions.
	    defaultSkin = new BufferedImage(width, height,
		    BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2d = defaultSkin.createGraphics();
	    g2d.drawImage(im, 0, 0, null);
	} catch (Exception ex) {
	    debug.warning("Error in loading the default skin image");
	    debug.exception(1, ex);
	    // Any load failure is reported the same way as a missing resource, so callers see a single
	    // exception type.
	    throw new MissingResourceException(
			    ToolkitResources.getString(
                                "MISSING_PROPERTY"),
                            "", "default_image");
	}

	// load the 'pressed' version of the skin image, if present
	url = Device.getResource("pressed_buttons_image");
	if (url == null) {
	    // A missing pressed image is not an error; the default skin is reused as the same object.
	    pressedSkin = defaultSkin;
	} else {
	    try {
		// Load the skin image, sized like the default skin
		Image im = Toolkit.getDefaultToolkit().getImage(url);
		tracker.addImage(im, 0);
		tracker.waitForID(0);

		// The pressed image is drawn onto a transparent canvas of the default skin's size. A
		// larger image is cropped, and a smaller one leaves the rest of the canvas transparent.
		pressedSkin = new BufferedImage(width, height,
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = pressedSkin.createGraphics();
		g2d.drawImage(im, 0, 0, null);
	    } catch (Exception ex) {
		debug.warning("Error in loading the pressed skin image");
		debug.exception(1, ex);
		// A load failure here only logs a warning, and construction goes on with the default skin.
		pressedSkin = defaultSkin;
	    }
	}

	// load the 'highlighted' version of the skin image, if present
	url = Device.getResource("highlighted_image");
	if (url == null) {
	    highlightedSkin = defaultSkin;
	} else {
	    try {
		// Load the skin image, sized like the default skin
		Image im = Toolkit.getDefaultToolkit().getImage(url);
		tracker.addImage(im, 0);
		tracker.waitForID(0);

		highlightedSkin = new BufferedImage(width, height,
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = highlightedSkin.createGraphics();
		g2d.drawImage(im, 0, 0, null);
	    } catch (Exception ex) {
		debug.warning("Error in loading the highlighted skin image");
		debug.exception(1, ex);
		highlightedSkin = defaultSkin;
	    }
	}

	url = Device.getResource("netindicator.image");    //NOI18N
	if (url == null) {
	    indicatorImage = null;
	} else {
	    // createImage loads the image asynchronously; the tracker wait below blocks until it is
	    // ready.
	    indicatorImage = getToolkit().createImage(url);
	}

	// Interruption is ignored, so construction continues with whatever images have finished
	// loading.
	try {
	    MediaTracker mediaTracker = new MediaTracker(this);
	    mediaTracker.addImage(defaultSkin, 0);
	    if (pressedSkin != defaultSkin)
		mediaTracker.addImage(pressedSkin, 0);
	    if (highlightedSkin != defaultSkin)
		mediaTracker.addImage(highlightedSkin, 0);
	    if (indicatorImage != null)
		mediaTracker.addImage(indicatorImage, 0);
	    mediaTracker.waitForAll();
	} catch (InterruptedException ex) {
	    // no op
	}

	currentSkin = defaultSkin;

	// The value holds up to four integers separated by spaces or commas, read as x, y, width and
	// height. For example, "10,20 16,8" gives x=10, y=20, width=16 and height=8. Fewer tokens
	// leave the remaining bounds at 0. A fifth token, or a token that is not a number, disables
	// the indicator, though bounds parsed before that point keep their values.
	String netindicatorProp = Device.getProperty("netindicator.bounds"); // NOI18N
	if (netindicatorProp != null) {
	    StringTokenizer pixRatioSt = new StringTokenizer(netindicatorProp, " ,"); // NOI18N
	    try {
		if (pixRatioSt.hasMoreTokens()) {
		    indicatorX = Integer.parseInt(pixRatioSt.nextToken());
		}
		if (pixRatioSt.hasMoreTokens()) {
		    indicatorY = Integer.parseInt(pixRatioSt.nextToken());
		}
		if (pixRatioSt.hasMoreTokens()) {
		    indicatorWidth = Integer.parseInt(pixRatioSt.nextToken());
		}
		if (pixRatioSt.hasMoreTokens()) {
		    indicatorHeight = Integer.parseInt(pixRatioSt.nextToken());
		}
		if (pixRatioSt.hasMoreTokens()) {
		    indicatorImage = null;
		    debug.warning(
			    "Error in network indicator location value");
		}
	    } catch (NumberFormatException nfe) {
		indicatorImage = null;
		debug.warning("Error in network indicator location value");
		debug.exception(1, nfe);
	    }
	} else {
	    // An indicator image without bounds is dropped, so paint never draws it at an undefined
	    // place.
	    if (indicatorImage != null) {
		indicatorImage = null;
		debug.warning("Missing network indicator coordinates");
	    }
	}

	controls = DeviceInput.Builder.createInputs(this,
		Device.getProperties());

	// Enabling these events makes the process methods below receive mouse, motion and key events
	// even when no listeners are registered.
	enableEvents(AWTEvent.MOUSE_EVENT_MASK |
		AWTEvent.MOUSE_MOTION_EVENT_MASK |
		AWTEvent.KEY_EVENT_MASK);

	screenPixelRatio = new Point(
		Device.getIntegerProperty("screenPixelRatio.x", 1),
		Device.getIntegerProperty("screenPixelRatio.y", 1));
	screenRegion = Screen.getInstance().getFaceBoundsInComponent();
    }

    /**
     * The cursor check uses unscaled coordinates, matching the control regions; the event is then
     * delegated like a click.
     */
    protected void processMouseMotionEvent(MouseEvent e) {
	checkCursor(e.getX() / scale, e.getY() / scale);
	delegateMouseEvent (e);
    }

    protected void processMouseEvent(MouseEvent e) {
	delegateMouseEvent (e);
    }

    protected void processKeyEvent(KeyEvent e) {
	// Registered key listeners run first. Only keys they leave unconsumed reach the controls and
	// the dispatcher.
	super.processKeyEvent(e);
	if (!e.isConsumed()) {
	    delegateKeyEvent (e);
	}
    }

    /**
     * Controls are tried in array order, and the first one that accepts the event ends the loop.
     * With scale 2, a click at (101, 50) is offered to the controls as (50, 25).
     */
    private void delegateMouseEvent (MouseEvent e) {
	if (isActive()) {
	    int x = e.getX();
	    int y = e.getY();
	    for (int i = 0; i < controls.length; i++) {
		if (controls[i].accept (e, x / scale, y / scale))
		    break;
	    }
	}
    }

    private void delegateKeyEvent (KeyEvent e) {
	// This check runs before the active test, which is what lets the resume key wake a suspended
	// panel. The same event then continues as an ordinary active key.
	if (e.getKeyCode() == KeyCode.decode(MIDLET_RESUME_ALL_VALUE))
	    setActive(true);
	if (isActive()) {
	    debug.println(2, "Key {0} pressed", e.getKeyChar());
	    for (int i = 0; i < controls.length; i++) {
		// A control that accepts the key ends handling, so such a key never reaches the
		// dispatcher.
		if (controls[i].accept(e))
		    return;
	    }
	    if (e.getID() == KeyEvent.KEY_PRESSED) {
		// The suspend key, when pressed and taken by no control, sends the SUSPEND key code and
		// then deactivates the panel. Its release and typed events are therefore dropped.
		if (e.getKeyCode() == KeyCode.decode(MIDLET_SUSPEND_ALL_VALUE)) {
		    DeviceEventManager.getInstance().getEventDispatcher().keyPressed(KeyboardManager.getInstance().getKeyboardHandler().getKeyCode("SUSPEND"), e);
		    setActive(false);
		} else if (e.getKeyCode() == KeyCode.decode(MIDLET_RESUME_ALL_VALUE)) {
		    DeviceEventManager.getInstance().getEventDispatcher().keyPressed(KeyboardManager.getInstance().getKeyboardHandler().getKeyCode("RESUME"), e);
		} else {
		    // Any other pressed key is dispatched with the fixed code -32768 together with the
		    // original event. Releases below use the same code.
		    debug.println(2, "Key {0} pressed", -32768);
		    DeviceEventManager.getInstance().getEventDispatcher().keyPressed(-32768, e);
		}
	    } else if (e.getID() == KeyEvent.KEY_RELEASED) {
		debug.println(2, "Key {0} released", e.getKeyChar());
		DeviceEventManager.getInstance().getEventDispatcher().keyReleased(-32768, e);
	    } else if (e.getID() == KeyEvent.KEY_TYPED) {
		debug.println(2, "Key {0} typed", e.getKeyChar());
		// Typed events carry the character rather than a key code.
		DeviceEventManager.getInstance().getEventDispatcher().keyTyped(e.getKeyChar(), e);
	    }
	}
    }

    /**
     * The first control whose active region contains the point sets the cursor. Otherwise, or when
     * the panel is inactive, the base cursor is restored.
     */
    private void checkCursor(int x, int y) {
	if (isActive()) {
	    for (int i = 0; i < controls.length; i++) {
		if (controls[i].inActiveRegion(x, y)) {
		    setCursor(controls[i].getActiveCursor());
		    return;
		}
	    }
	}

	setCursor(baseCursor);
    }

    /**
     * This method returns the preferred size for this component.
     */
    public Dimension getPreferredSize() {
	// The preferred size is the skin size times scale, so a 200x400 skin at scale 2 prefers
	// 400x800.
	return new Dimension (defaultSkin.getWidth (this)*scale,
		defaultSkin.getHeight (this)*scale);
    }


    /**
     * The destination rectangle is in scaled component pixels, and the source rectangle is that
     * rectangle divided by scale. With scale 2, the destination (10,20,30,40) reads the source
     * (5,10)-(20,30). Zero or negative sizes are skipped; paint produces these when the clip does
     * not reach past the screen on a side.
     */
    private void drawSkin(Graphics g, Image skinImage, int x, int y, int w, int h) {
	if (w < 1 || h < 1) {
	    return;
	}
	g.drawImage(skinImage,
		x, y,
		x+w, y+h,
		x/scale, y/scale,
		(x+w)/scale, (y+h)/scale,
		null);
    }

    // will trigger a repaint operation and will return when
    // that actual repaint has finished
    public void repaintNow(int x, int y, int w, int h) {
	// The painting happens synchronously on the component's own Graphics instead of going through
	// a queued repaint. The arguments are unscaled and are multiplied by scale to form the clip.
	Graphics g = getGraphics();
	g.setClip(x*scale, y*scale, w*scale, h*scale);
	paint(g);
	g.dispose();
    }

    public void repaintNow(Shape s) {
	Graphics g = getGraphics();
	// Rectangles and polygons are scaled up to form the clip. Any other shape leaves the clip as
	// getGraphics returned it.
	if (s instanceof Rectangle) {
	    Rectangle r = (Rectangle)s;
	    g.setClip(r.x*scale, r.y*scale, r.width*scale, r.height*scale);
	} else if (s instanceof Polygon) {
	    Polygon p = (Polygon)s;
	    int[] xpoints = p.xpoints;
	    int[] ypoints = p.ypoints;
	    int[] xs = new int[xpoints.length];
	    int[] ys = new int[xpoints.length];
	    for (int i=0; i<xpoints.length; i++) {
		xs[i] = xpoints[i]*scale;
		ys[i] = ypoints[i]*scale;
	    }
	    p = new Polygon(xs, ys, xpoints.length);
	    g.setClip(p);
	}
	paint(g);
	g.dispose();
    }

    public void paint(Graphics g) {
	Rectangle clipBounds = g.getClipBounds();
	debug.println(3, "Clipping area {0}", clipBounds);
	// When the clip lies wholly inside the screen region, the border, indicator and controls are
	// skipped and only the screen repaints.
	if (clipBounds.x < screenRegion.x ||
		clipBounds.y < screenRegion.y ||
		clipBounds.x + clipBounds.width > ( screenRegion.x + screenRegion.width) ||
		clipBounds.y + clipBounds.height > ( screenRegion.y + screenRegion.height))
	{
	    int xLowerRight = screenRegion.x + screenRegion.width;
	    int yLowerRight = screenRegion.y + screenRegion.height;

	    debug.println(3, "Redrawing screen border");
	    // draw screen border
	    // upper part
	    drawSkin(g, currentSkin, clipBounds.x, clipBounds.y,
		    clipBounds.width, screenRegion.y - clipBounds.y);
	    // lower part
	    drawSkin(g, currentSkin, clipBounds.x, yLowerRight,
		    clipBounds.width, clipBounds.y + clipBounds.height - yLowerRight);
	    // left part
	    drawSkin(g, currentSkin, clipBounds.x, screenRegion.y,
		    screenRegion.x - clipBounds.x, screenRegion.height);
	    // right part
	    drawSkin(g, currentSkin, xLowerRight, screenRegion.y,
		    clipBounds.x + clipBounds.width - xLowerRight, screenRegion.height);

	    // The indicator is drawn only while setNetworkIndicator has switched it on.
	    if (indicatorImage != null && lastNetworkIndicatorMode) {
		g.drawImage(indicatorImage, indicatorX*scale, indicatorY*scale,
			indicatorWidth*scale, indicatorHeight*scale, this);
	    }
	    debug.println(3, "Redrawing input controls");
	    for (int i = 0; i < controls.length; i++) {
		controls[i].paint(g);
	    }
	}
	// The screen is painted last, on top of the skin, on every paint.
	Screen.getInstance().paint(g);
    }

    public void update(Graphics g) {
	paint (g);
    }

    // converts a pixel position in component's coordinate to a (row, column)
    // position on the screen face
    public Point getLocationInScreen(int x, int y) {
	return new Point(
		(x-screenRegion.x/scale)/screenPixelRatio.x,
		(y-screenRegion.y/scale)/screenPixelRatio.y);
    }

    public boolean isInScreen(int x, int y) {
	// The unscaled point is multiplied by scale to match screenRegion.
	return screenRegion.contains(x*scale, y*scale);
    }

    /** The screen shown in this device's skin. */
    public Screen getScreen() {
	return Screen.getInstance();
    }

    public Image getPressedImage() {
	return pressedSkin;
    }

    public Image getHighlightedImage() {
	return highlightedSkin;
    }

    /**
     * Synchronized with setBacklight, so a caller never reads the skin while it is being swapped.
     */
    public synchronized Image getCurrentSkinImage() {
	return currentSkin;
    }

    public void keyPressed(KeyEvent e) {
	delegateKeyEvent(e);
    }

    public void keyReleased(KeyEvent e) {
	delegateKeyEvent(e);
    }

    public void keyTyped(KeyEvent e) {
	delegateKeyEvent(e);
    }

    public void setActive(boolean active) {
	this.active = active;
    }

    public boolean isActive() {
	return active;
    }

    public synchronized void setBacklight(boolean value) {
	// Work happens only on a change of state. The skin is swapped and repainted at once, so the
	// new image appears without waiting on the event queue.
	if (lastLightMode != value) {
	    lastLightMode = value;
	    if (value)
		currentSkin = highlightedSkin;
	    else
		currentSkin = defaultSkin;

	    // need this here i.e. painting directly on top
	    repaintNow(0, 0,
		    defaultSkin.getWidth(this)*scale,
		    defaultSkin.getHeight(this)*scale);
	}
    }

    public void setNetworkIndicator(boolean enabled) {
	if (lastNetworkIndicatorMode != enabled) {
	    lastNetworkIndicatorMode = enabled;
	    // The indicator bounds are unscaled; repaintNow scales them into the clip, and paint then
	    // draws the indicator or leaves the bare skin.
	    repaintNow(indicatorX, indicatorY, indicatorWidth, indicatorHeight);
	}
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // A missing class becomes an Error that keeps the original exception as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
