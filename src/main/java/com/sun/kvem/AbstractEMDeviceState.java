/*
 * Implements a Swing component that paints a device skin image scaled by the first screen's scale,
 * with touch screens and a network indicator drawn over it. Setters supply skins, screens,
 * orientation flags and the input state count. Then create() allocates the input state flags and
 * start() fills in missing skins, applies the NORMAL orientation and sizes the component.
 * setRotation rebuilds rotated copies of every skin and moves the network indicator, controls and
 * screens through one RotateTranslator. Button events fan out to buttonListeners, and numbered
 * input states are kept as flags, with the highest active one reported.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public abstract class AbstractEMDeviceState extends JComponent implements DeviceStateSpi {

    private static final Logger LOGGER = Logger.getLogger(AbstractEMDeviceState.class);

    /**
     * Set from the first screen in start(). Skin pixel coordinates are multiplied by it to get
     * component coordinates.
     */
    protected int scale = 1;

    private Rectangle originalNetworkIndicatorBounds;

    /**
     * Index i holds input state i + 1, so states are numbered from 1 to inputStateCount.
     */
    protected boolean[] inputStates;

    protected int inputStateCount;

    protected List<InputAwareControl> buttonListeners =
            new ArrayList<InputAwareControl>();

    Orientation rotation;

    /**
     * The three unrotated skins are the sources. The *Rotated fields are copies that setRotation
     * derives from them, and currentSkin always points at one of the rotated copies.
     */
    BufferedImage defaultSkin;
    BufferedImage pressedSkin;
    BufferedImage highlightedSkin;
    BufferedImage defaultSkinRotated;
    BufferedImage pressedSkinRotated;
    BufferedImage highlightedSkinRotated;
    protected Image currentSkin;

    protected ArrayList<Screen> screens = new ArrayList<Screen>();
    protected JComponent device;
    protected ImageComponent networkIndicator;
    private String name;
    protected EventManagerSpi eventManager;
    private SupportedOrientations supportedOrientations = new SupportedOrientations();

    public void setNetworkIndicator(ImageComponent ni) {
        this.networkIndicator = ni;
    }

    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    public void setDevice(JComponent device) {
        this.device = device;
    }

    public BufferedImage getDefaultSkin() {
        return defaultSkinRotated;
    }

    public BufferedImage getPressedImage() {
        return pressedSkinRotated;
    }

    public BufferedImage getHighlightedImage() {
        return highlightedSkinRotated;
    }

    public void setDefaultSkin(BufferedImage defaultSkin) {
        this.defaultSkin = defaultSkin;
    }

    public void setPressedSkin(BufferedImage pressedSkin) {
        this.pressedSkin = pressedSkin;
    }

    public void setHighlightedSkin(BufferedImage highlightedSkin) {
        this.highlightedSkin = highlightedSkin;
    }

    public void addScreen(Screen screen) {
        this.screens.add(screen);
    }

    public void setSupportsOrientation0(boolean supportsOrientation) {
        supportedOrientations.set(Orientation.NORMAL, supportsOrientation);
    }

    public void setSupportsOrientation90(boolean supportsOrientation) {
        supportedOrientations.set(Orientation.RIGHT, supportsOrientation);
    }

    public void setSupportsOrientation180(boolean supportsOrientation) {
        supportedOrientations.set(Orientation.UPSIDE_DOWN, supportsOrientation);
    }

    public void setSupportsOrientation270(boolean supportsOrientation) {
        supportedOrientations.set(Orientation.LEFT, supportsOrientation);
    }


    public void setName(String name) {
        this.name = name;
    }

    /**
     * setInputStateCount must be called first, because otherwise the flag array has length zero
     * and every activateInputState call fails.
     */
    public void create() throws IllegalStateException {
        this.inputStates = new boolean[this.inputStateCount];
        if (!supportedOrientations.hasSupportedOrientation()) {
            throw new IllegalStateException("Device state "+getName()+" does not support any orientation.");
        }
    }

    /**
     * The network indicator bounds are captured before setRotation, because setRotation translates
     * them from this saved rectangle. Pressed and highlighted skins fall back to the default skin,
     * so rotation and backlight always have an image to use.
     */
    public void start() {
        if (networkIndicator != null) {
            this.originalNetworkIndicatorBounds = networkIndicator.getBounds();
        }
        if (highlightedSkin == null) {
            highlightedSkin = defaultSkin;
        }
        if (pressedSkin == null) {
            pressedSkin = defaultSkin;
        }

        setRotation(Orientation.NORMAL);

        currentSkin = defaultSkinRotated;

        if (screens.size() > 0) {
            scale = screens.get(0).getScale();
        }

        // Only touch screens get a ScreenDevice. It is wired to the event manager and registered
        // through the subclass's addControl.
        for (Screen screen : screens) {
            if (screen.isTouch()) {
                ScreenDevice screenDevice = new ScreenDevice();
                screenDevice.setScreen(screen);
                screenDevice.setEventManager(eventManager);
                screenDevice.setEventOnMouseMove(screen.isEventOnMouseMove());
                addControl(screenDevice);
            }
        }

        // Needed again here because the setRotation call above sized the component while scale was
        // still 1.
        initBounds();
    }

    private void initBounds() {
        Dimension preferredSize = getPreferredSize();
        setBounds(0, 0, preferredSize.width, preferredSize.height);
    }

    public SupportedOrientations getSupportedOrientations() {
        return supportedOrientations;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Maps the destination rectangle back to skin pixels by dividing by scale. With scale 2 and a
     * clip at x=10, y=0, w=20, h=20, the source is (5,0)-(15,10). An empty clip draws nothing.
     */
    private void drawSkin(Graphics g, Image skin, int x, int y, int w, int h) {
        if (w < 1 || h < 1)
            return;

        g.drawImage(skin, x, y, x + w, y + h, x / scale, y / scale,
                (x + w) / scale, (y + h) / scale, null);
    }

    /**
     * The skin is painted first and the screens afterwards, so the screens appear on top.
     */
    protected void paintComponent(Graphics g) {
        // render the skin
        Rectangle clip = g.getClipBounds();
        LOGGER.debug("Clipping area : " + clip); //$NON-NLS-1$ //$NON-NLS-2$
        drawSkin(g, currentSkin, clip.x, clip.y, clip.width, clip.height);

        // render the screens
        for (Screen scr : screens) {
            scr.paint(g);
        }
    }

    public void addRotationListener(VMRotationListener l) {
        for (Screen screen : screens) {
            screen.addRotationListener(l);
        }
    }

    public Orientation getOrientation() {
        return rotation;
    }

    /**
     * Throws IndexOutOfBoundsException when no screen has been added.
     */
    public Object getPrimaryScreen() {
        return screens.get(0);
    }

    /**
     * The translation keeps the rotated image at non-negative coordinates. For RIGHT with a
     * 200x400 skin, translating by 400 and rotating 90 degrees maps (x,y) to (400-y, x), which
     * gives a 400x200 image. Width and height always come from defaultSkin, so the other skins are
     * expected to have the same size.
     */
    public void setRotation(Orientation value) {
        rotation = value;
        double angle = 0;
        int x = 0, y = 0;

        int width = defaultSkin.getWidth();
        int height = defaultSkin.getHeight();
        RotateTranslator translator = new RotateTranslator(value, width, height);

        switch (value) {
            case NORMAL:
                defaultSkinRotated = defaultSkin;
                highlightedSkinRotated = highlightedSkin;
                pressedSkinRotated = pressedSkin;
                break;
            case RIGHT:
                x = height;
                angle = Math.PI / 2;
                break;
            case UPSIDE_DOWN:
                x = width;
                y = height;
                angle = Math.PI;
                break;
            case LEFT:
                y = width;
                angle = -Math.PI / 2;
                break;
        }

        if (angle != 0) {
            AffineTransform tx = new AffineTransform();
            tx.translate(x, y);
            tx.rotate(angle);

            AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);

            // Quarter turns swap the width and height of the output images.
            if (value == Orientation.LEFT || value == Orientation.RIGHT) {
                defaultSkinRotated = new BufferedImage(height, width, defaultSkin.getType());
                highlightedSkinRotated = new BufferedImage(height, width, highlightedSkin.getType());
                pressedSkinRotated = new BufferedImage(height, width, pressedSkin.getType());
            } else {
                defaultSkinRotated = new BufferedImage(width, height, defaultSkin.getType());
                highlightedSkinRotated = new BufferedImage(width, height, highlightedSkin.getType());
                pressedSkinRotated = new BufferedImage(width, height, pressedSkin.getType());
            }
            
            op.filter(defaultSkin, defaultSkinRotated);
            op.filter(highlightedSkin, highlightedSkinRotated);
            op.filter(pressedSkin, pressedSkinRotated);
        }

        // The bounds are translated from the rectangle saved in start(), not the current one, so
        // repeated rotations do not accumulate.
        if (networkIndicator != null) {
            Rectangle r = translator.translateRect(originalNetworkIndicatorBounds);
            networkIndicator.rotate(r, rotation);
        }

        currentSkin = defaultSkinRotated;

        // Controls and screens use the same translator as the skins so they stay aligned.
        // initBounds then resizes the component, since its width and height may have swapped.
        repositionControls(translator);

        for (Screen screen : screens) {
            screen.reposition(translator, value);
        }
        initBounds();
    }

    abstract void repositionControls(PositionTranslator translator);

    /**
     * The size is the rotated skin's size times scale, so it changes with both orientation and
     * scale.
     */
    public Dimension getPreferredSize() {
        return new Dimension(defaultSkinRotated.getWidth() * scale, defaultSkinRotated
            .getHeight()
            * scale);
    }

   void repaintNow(int x, int y, int width, int height) {
        device.repaint(x, y, width, height);
    }

    public void setNetworkIndicatorVisibility(boolean visible) {
        if (networkIndicator != null) {
            LOGGER.debug("Set NetworkIndicator visibility to " + visible);
            networkIndicator.setVisible(visible);
            networkIndicator.repaint();
        }
    }

    /**
     * The whole skin area is repainted through the device component rather than this one.
     */
    public void setBacklight(boolean backlightEnabled) {
        if (backlightEnabled) {
            currentSkin = highlightedSkinRotated;
        } else {
            currentSkin = defaultSkinRotated;
        }
        repaintNow(0, 0,
            defaultSkinRotated.getWidth() * scale,
            defaultSkinRotated.getHeight() * scale);
    }

    /**
     * @param shape Shape is specified in scale 1
     */
    public void repaintNow(Shape shape) {
        // Only rectangles and polygons are repainted; other shapes are ignored. A polygon's points
        // are scaled first, and the bounding box of the scaled polygon is repainted.
        if (shape instanceof Rectangle) {
            Rectangle rect = (Rectangle) shape;
            repaint(rect.x * scale, rect.y * scale, rect.width * scale, rect.height * scale);
        } else if (shape instanceof Polygon) {
            Polygon polygon = (Polygon) shape;

            int xPoints[] = polygon.xpoints;
            int yPoints[] = polygon.ypoints;
            int xs[] = new int[xPoints.length];
            int ys[] = new int[xPoints.length];
            for (int i = 0; i < xPoints.length; i++) {
                xs[i] = xPoints[i] * scale;
                ys[i] = yPoints[i] * scale;
            }

            repaint(
                (new Polygon(xs, ys, xPoints.length)).getBounds()
            );
        }
    }

    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
        for (Screen screen : screens) {
            screen.setVisible(aFlag);
        }
        if (networkIndicator != null) {
            networkIndicator.setVisible(aFlag);
        }
    }

    /**
     * The listener count is read once before notifying, and each listener is cast to
     * ButtonsListener.
     */
    public void buttonPressed(Object keyCode) {
        int loopCount = buttonListeners.size();
        LOGGER.debug("Notifying " + loopCount +
            " ButtonListeners about buttonPressed event");
        for (int i = 0; i < loopCount; i++) {
            ((ButtonsListener) buttonListeners.get(i)).buttonPressed(keyCode);
        }
    }

    public void buttonReleased(Object keyCode) {
        int loopCount = buttonListeners.size();
        LOGGER.debug("Notifying " + loopCount +
            " ButtonListeners about buttonReleased event");
        for (int i = 0; i < loopCount; i++) {
            ((ButtonsListener) buttonListeners.get(i)).buttonReleased(keyCode);
        }
    }

    /**
     * States are 1-based. A state of 0, or one greater than inputStateCount, throws
     * ArrayIndexOutOfBoundsException.
     */
    public void activateInputState(int state) {
        LOGGER.debug("Activating input state " + state);
        inputStates[state - 1] = true;
    }

    public void deactivateInputState(int state) {
        LOGGER.debug("Deactivating input state " + state);
        inputStates[state - 1] = false;
    }

    /**
     * Scans from the top so the highest active state wins. With states 1 and 3 active out of 4, it
     * returns 3. It returns 0 when no state is active.
     */
    public int getInputState() {
        int state = 0;
        for (int i = inputStateCount - 1; i >= 0; i--) {
            if (inputStates[i]) {
                state = i + 1;
                break;
            }
        }
        LOGGER.debug("Current input state is " + state);
        return state;
    }

    public void setInputStateCount(int inputStateCount) {
        this.inputStateCount = inputStateCount;
    }

    public abstract void addControl(DeviceInput button);

    /**
     * A new array is returned each call, so changing it does not affect the internal list.
     */
    public Screen[] getScreens() {
        return screens.toArray(new Screen[0]);
    }

}
