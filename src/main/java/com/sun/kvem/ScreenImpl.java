package com.sun.kvem;

import com.sun.kvem.environment.Debug;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Enumeration;

/**
 * Renders the phone face into a face-pixel image and pushes changed regions to the component,
 * using the update policy chosen by screen.refresh.mode.
 */
public class ScreenImpl extends Screen {

    /** Used to filter trace statements. */
    private static final Debug debug = Debug.create(ScreenImpl.class);

    /** Graphics clipped to the display region of the face.
     */
    private Graphics2D graphics;

    /**
     * Created lazily from the component's graphics on first use, and reused afterwards.
     */
    private Graphics componentGraphics;

    /**
     * Drawing through this graphics notifies observers, which are the update policy and,
     * optionally, the latency observer.
     */
    private ObservableGraphics faceGraphics;
    private Graphics2D directFaceGraphics;

    /** Rectangle describing the screen in the phone's
     * frame (screen.{x|y|width|height})
     */
    private Rectangle faceBounds;

    /** Rectangle describing the paintable portion of the display.
     */
    private Rectangle displayBounds;

    /**
     * The face bounds multiplied by scale, giving component coordinates.
     */
    private Rectangle scaledFaceBounds;

    /** The part of the screen on which stuff can be drawn.   Relative to
     *  faceBounds.
     */
    private Rectangle displayBoundsInFace;

    /** Dimension to be represented in the faceImage by one pixel.
     */
    private Dimension pixelSize;

    /**
     * Face size in face pixels, that is, the face bounds divided by the pixel ratio.
     */
    private Dimension facePixelSize;

    private BufferedImage bufferedFaceImage;
    private BufferedImage visibleFaceImage;

    private SoftButton[] softButtons;

    private IconTable icons;

    /** The scale of the Screen's repersentation. */
    private final int scale = Device.getIntegerProperty("scale", 1);;

    /** Whether the face needs repainting. */
    private boolean dirtyFace = true;

    /**
     * Delay in milliseconds after each observed primitive. 0 means no delay.
     */
    private int primLatency = 0;


    private Color borderColor;


    /** Creates the screen; the setup is done in initialize(). */
    ScreenImpl() {}

    /** This copy has one face only, so the main and the external screen are set up alike. */
    protected void initialize(boolean isPrimary) {
        initialize();
    }

    /** Initializes the Screen. */
    protected void initialize() {

        faceBounds = new Rectangle(Device.getIntegerProperty("screen.x", 0),
                                   Device.getIntegerProperty("screen.y", 0),
                                   Device.getIntegerProperty("screen.width", 0),
                                   Device.getIntegerProperty("screen.height", 0));
        debug.println(1, "Face bounds are {0}", faceBounds);

        scaledFaceBounds =
            new Rectangle(faceBounds.x*scale, faceBounds.y*scale,
                          faceBounds.width*scale, faceBounds.height*scale);

        displayBoundsInFace =
            new Rectangle(Device.getIntegerProperty("screenPaintableRegion.x", 0),
                          Device.getIntegerProperty("screenPaintableRegion.y", 0),
                          Device.getIntegerProperty("screenPaintableRegion.width",
                                                    faceBounds.width),
                          Device.getIntegerProperty("screenPaintableRegion.height",
                                                    faceBounds.height));

        debug.println(1, "Display bounds (in face) are {0}",
                      displayBoundsInFace);

        displayBounds =
            new Rectangle(displayBoundsInFace.x + faceBounds.x,
                          displayBoundsInFace.y + faceBounds.y,
                          displayBoundsInFace.width, displayBoundsInFace.height);

        pixelSize =
            new Dimension(Device.getIntegerProperty("screenPixelRatio.x", 1),
                          Device.getIntegerProperty("screenPixelRatio.y", 1));

        // Integer division, so any remainder pixels are lost. For example, a width of 180 with a
        // ratio of 2 gives 90 face pixels.
        facePixelSize =
            new Dimension(faceBounds.width/pixelSize.width,
                          faceBounds.height/pixelSize.height);


        /***************************************************************
        // Initialize the face update mode.  The options are "immidiate",
        // "periodic" or anything else (the default).  Immediate means that
        // the component is repainted as each graphics primitive is drawn.
        // Default means that the component is repainted when an update is
        // requested.  Periodic means that requested regions are repainted
        // at a fixed rate.
        ***************************************************************/

        String property = Device.getProperty("screen.refresh.mode");
        // The mode string is matched exactly as spelled here. A configuration that uses any other
        // spelling gets the default policy.
        if ("immidiate".equals(property)) {
            setScreenUpdatePolicy(new ImmediateDisplayUpdatePolicy());
        } else if ("periodic".equals(property)) {
            setScreenUpdatePolicy(new PeriodicFaceUpdatePolicy());
        } else {
            setScreenUpdatePolicy(new DefaultDisplayUpdatePolicy());
            // Only the default policy turns on screenDoubleBuffer. The other modes leave the
            // property as configured.
            Device.getProperties().put("screenDoubleBuffer", "true");
        }

        debug.println(1, "Update policy is {0}", getScreenUpdatePolicy().toString());


        String gamma = Device.getProperty("gamma", "1.0");
        // A gamma value that is not a float makes new Float throw, and initialize aborts.
        float tempGamma = new Float(gamma).floatValue();
        debug.println(1, "Gamma correction = {0}", gamma);

        // The property is read as 0xRRGGBB, and Color(int) makes the color fully opaque.
        Color backgroundColor =  new Color(Device.getIntegerProperty("screenBGColor", 0xFFFFFF));

        borderColor =  new Color(Device.getIntegerProperty("screenBorderColor", 0xFFFFFF));

        debug.println(1, "Background color = {0}", backgroundColor);

        /************************************
         ** Initialize members for the color *
         ************************************/
        int colorCount =
            Device.getIntegerProperty("colorCount", 256);

        boolean color = Device.getBooleanProperty("isColor", false);

        // The color count is rounded to a supported depth and written back to the device
        // properties, so that isColor() and getColorCount() report the adjusted values. For
        // example, 6 becomes 4 grey levels, 1 becomes 2 with a warning, and 256 with isColor=true
        // becomes 1 << 24.
        if (colorCount < 4) {
            if (colorCount < 2) {
                Debug.warning("A device must support at least two colors");
            }
            colorCount = 2;
            Device.getProperties().put("colorCount", "2");
            color = false;
            Device.getProperties().put("isColor", "false");
        } else if (colorCount < 8) {
            colorCount = 4;
            Device.getProperties().put("colorCount", "4");
            color = false;
            Device.getProperties().put("isColor", "false");
        } else if (color) {
            colorCount = 1 << 24;
        }

        debug.println(1, "{0} colors", colorCount);
        /****************************************************************
         * Create the face image
         ****************************************************************/

        // The color model of the stuff drawn on the screen has a
        // different gamma than the backgroud.
        ColorModel screenColorModel =
            ColorModelFactory.createColorModel(colorCount,
                                               color,
                                               1.0f,
                                               Color.white);

        ColorModel backgroundColorModel =
            ColorModelFactory.createColorModel(colorCount,
                                               color,
                                               tempGamma,
                                               backgroundColor);

        // Both face images are built on this one raster. Whatever is drawn through
        // bufferedFaceImage, with the screen color model at gamma 1.0, is read back through
        // visibleFaceImage with the background color model and its gamma, so no copy step is
        // needed between drawing and display.
        WritableRaster buffer = screenColorModel.createCompatibleWritableRaster(facePixelSize.width,
                                                                                facePixelSize.height);

        visibleFaceImage =
            new BufferedImage(backgroundColorModel,
                              buffer,
                              true,
                              null);


        // This is an identity test. The two images are merged only when the factory hands back the
        // very same model object; equal but distinct models still get two BufferedImage wrappers
        // over the shared raster.
        if (backgroundColorModel == screenColorModel) {
            bufferedFaceImage = visibleFaceImage;
        } else {
            bufferedFaceImage = new BufferedImage(screenColorModel, buffer, true, null);
        }

        directFaceGraphics = (Graphics2D)bufferedFaceImage.getGraphics();
        // Dithering and antialiasing are off so that each primitive sets exact face pixels.
        directFaceGraphics.setRenderingHint(RenderingHints.KEY_DITHERING,
                                            RenderingHints.VALUE_DITHER_DISABLE);
        directFaceGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                            RenderingHints.VALUE_ANTIALIAS_OFF);
        directFaceGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                            RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        directFaceGraphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                                            RenderingHints.VALUE_COLOR_RENDER_SPEED);

        // With Src, drawn pixels replace the face pixels instead of blending with them.
        if (!Device.getBooleanProperty("enableAlphaChannel", true)) {
            directFaceGraphics.setComposite(AlphaComposite.Src);
           // Set the Composit and kill the alpha
        }

        /****************************************************************
         *  Create the graphics object used to draw the image.
         ****************************************************************/

        faceGraphics = new ObservableGraphics(directFaceGraphics);

        primLatency = Device.getIntegerProperty("screen.graphicsLatency", 0);
        // The latency observer is attached only when the configured latency is positive at
        // start-up. If it starts at 0, a later setGraphicsPrimLatency has nothing listening and
        // adds no delay. If it starts positive, setting it to 0 turns the delay off.
        if (primLatency > 0) {
            faceGraphics.addObserver(latencyObserver);
        }

        // Every policy implements ObservableGraphics.Observer, so this cast holds for all three.
        faceGraphics.addObserver((ObservableGraphics.Observer)getScreenUpdatePolicy());

        // The display graphics is translated and clipped to the paintable region in face-pixel
        // units, so display drawing starts at 0,0.
        graphics = (Graphics2D)
            faceGraphics.create(displayBoundsInFace.x/pixelSize.width,
                                displayBoundsInFace.y/pixelSize.height,
                                displayBoundsInFace.width/pixelSize.width,
                                displayBoundsInFace.height/pixelSize.height);

        /****************************************************************
         *  Create the software buttons
         ****************************************************************/
        softButtons = SoftButton.createSoftButtons();
        icons = IconTable.create();

        // The order matters: fill the background, then paint the border, soft buttons and icons
        // over it, then push the whole face out.
        faceGraphics.setColor(getFaceBackgroundColor());
        faceGraphics.fillRect(0, 0, faceBounds.width, faceBounds.height);
        drawFaceBorder();
        updateFace();
    }


    private void drawFaceBorder() {

        // Drawing goes through directFaceGraphics, so border painting notifies no observer. It
        // adds no per-primitive latency and triggers no immediate-mode repaint.
        Graphics g = directFaceGraphics;

        g.setColor(borderColor);

        if (displayBoundsInFace.y > 0) {
            //top
            g.fillRect(0, 0, faceBounds.width, displayBoundsInFace.y);
        }

        if (!isFullScreenMode()) {
            if (displayBoundsInFace.y + displayBoundsInFace.height < faceBounds.height) {
                // bottom
                g.fillRect(0, displayBoundsInFace.y + displayBoundsInFace.height,
                           faceBounds.width,
                           faceBounds.height - (displayBoundsInFace.y + displayBoundsInFace.height));
            }

            if (displayBoundsInFace.x > 0) {
                //left
                g.fillRect(0, displayBoundsInFace.y,
                           displayBoundsInFace.x, displayBoundsInFace.height);
            }

            if (displayBoundsInFace.x + displayBoundsInFace.width < faceBounds.width) {
                // right
                g.fillRect(displayBoundsInFace.x + displayBoundsInFace.width, displayBoundsInFace.y,
                           faceBounds.width - (displayBoundsInFace.x + displayBoundsInFace.width),
                           displayBoundsInFace.height);
            }

            // The two separator lines are drawn only when more than 3 pixels of face remain below
            // the display.
            if (faceBounds.height - displayBoundsInFace.y - displayBoundsInFace.height > 3) {
                // Draw the separator lines below the display

                g.setColor(new Color(0x6A6A6A));
                g.drawLine(0, displayBoundsInFace.y + displayBoundsInFace.height,
                           faceBounds.width, displayBoundsInFace.y + displayBoundsInFace.height);

                g.setColor(new Color(0xFFFFFF));
                g.drawLine(1, displayBoundsInFace.y + displayBoundsInFace.height + 1,
                           faceBounds.width-1, displayBoundsInFace.y + displayBoundsInFace.height + 1);
            }

            Shape oldClip = g.getClip();
            Color foregroundColor = getFaceForegroundColor();

            /* Draw the softbuttons. */
            for (int i = 0; i < softButtons.length; i++) {
                softButtons[i].setBackground(borderColor);
                softButtons[i].setForeground(foregroundColor);
                softButtons[i].paint(g);
                // The clip is restored after each soft button because its paint may narrow the
                // clip on the shared graphics.
                g.setClip(oldClip);
            }
        }

        /* Draw the icons. */
        Enumeration iconList = icons.icons();
        while (iconList.hasMoreElements()) {
            Icon icon = (Icon)iconList.nextElement();
            icon.setBackground(borderColor);
            icon.paint(g);
        }
    }

    /********************************************************************
     * Public methods defined by the Screen class
     ********************************************************************/

    public Graphics2D getDisplayGraphics() {
        // Each call returns a fresh copy, so a caller's color or clip changes never reach the
        // shared display graphics.
        return (Graphics2D)graphics.create();
    }

    public Graphics2D getFaceGraphics() {
        return (Graphics2D)faceGraphics.create();
    }

    /** Returns the phone face image.  This method places no special
     *  requirements on the caller of the method
     */
    public BufferedImage getFaceImage() {
        // This is the image drawn with the screen color model. The component is painted from
        // visibleFaceImage instead.
        return bufferedFaceImage;
    }

    /** Returns the face bounds in the coordinates of the
     *  image returned by {@link #getFaceImage} and in pixels.
     */
    public Rectangle getFaceBoundsInImage() {
        return new Rectangle(faceBounds);
    }

    /** Returns the face bounds in the coordinates of the component
     *  that displays face.
     */
    public Rectangle getFaceBoundsInComponent() {
        return new Rectangle(scaledFaceBounds);
    }


    public Dimension getFaceSize() {
        return new Dimension(facePixelSize);
    }

    /** Get the location of the usable display region, relative to the upper
     * -left corner of the face.
     * @return rect the part of the screen on which stuff can be drawn
     *  measured in pixels relative to the face.
     */
    public Rectangle getDisplayBoundsInFace() {
        return new Rectangle(displayBoundsInFace);
    }

    /** Set a software button's text label without an alternative label.
     * @throws IndexOutOfBoundsException If the softbutton index is out of range.
     * @param softButton the button in question
     * @param string the label to be displayed on the button
     */
    public void setSoftButtonLabel(int softButton, String string) {
        setSoftButtonLabel(softButton, string, null);
    }

    /** Set a software button's text label, paint it on the face and
     *  repaint its area of the component.
     * @throws IndexOutOfBoundsException If the softbutton index is out of range.
     * @param softButton the button in question
     * @param string the default label to be displayed on the button
     * @param altString the alternative label to be displayed on the button
     */
    public void setSoftButtonLabel(int softButton, String string, String altString) {
        softButtons[softButton].setText(string, altString);
        Graphics2D g = getFaceGraphics();
        // The label is painted through the observed face graphics before its area of the component
        // is refreshed.
        softButtons[softButton].paint(g);
        Rectangle bounds = softButtons[softButton].getBounds();
        updateComponent(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Get a software button's label, which was the last thing set by
     * setSoftButtonLabel.
     * @param softkey the button in question
     * @throws IndexOutOfBoundsException If the softbutton index is out of range.
     * @return Label of the selected softbutton
     */
    public String getSoftButtonLabel(int softkey) {
        return softButtons[softkey].getText();
    }

    /** Return the number of soft buttons configured.
     * @return The number of softbuttons
     */
    public int getSoftButtonCount() {
        // This value is read from the property, independent of how many soft buttons were created.
        return Device.getIntegerProperty("softbutton.count", 0);
    }


    /** Return the visible (paintable) size of the display, measured in
     *  face image pixels.
     */
    public Dimension getDisplaySize() {
        return new Dimension(displayBounds.width/pixelSize.width,
                             displayBounds.height/pixelSize.height);
    }


    /** Test if the device is color or grey scale.
     * @return true if the screen can display color
     * @see #getColorCount
     */
    public boolean isColor() {
        return Device.getBooleanProperty("isColor", false);
    }

    /** Return how many colors are supported.
     * @return The number of colors the screen can support
     */
    public int getColorCount() {
        return Device.getIntegerProperty("colorCount", 256);
    }

    /** Get the number of alpha levels supported.
     * @return the number of alpha levels supported, including
     * completely transparent.
     */
    public int getAlphaLevelCount() {
        return Device.getIntegerProperty("alphaLevelCount", 256);
    }

    /**
     * Initializes or finalizes the window system of the KVM device
     * interface.
     * @param b true if the Screen should be made visible
     */
    public void setVisible(boolean b) {
        KVMDeviceInterface kvmDeviceInterface = KVMBridge.getBridge().getKVMDeviceInterface();

        if (b) {
            kvmDeviceInterface.initializeWindowSystem();
        } else {
            kvmDeviceInterface.finalizeWindowSystem();
        }
    }

    /** Set the icon state and repaint the icon's area.
     * @see Icon
     */
    public void setIconState(String name, String stateName) {
        Icon icon = icons.getIcon(name);
        if (icon != null) {


            // Passing faceGraphics makes the icon's drawing notify the update policy.
            icon.setState(stateName, faceGraphics);

            Rectangle bounds = icon.getBounds();
            updateComponent(bounds.x, bounds.y, bounds.width, bounds.height);
        } else {
            // An unknown icon name is only reported, and no exception is thrown.
            System.err.println("Warning: no icon named '" + name + "'");
        }
    }


    /** Update a region of the display through the update policy.
     *  The region (x, y, w, h) is given relative to the display.
     * @param x the x position
     * @param y the y position
     * @param w the width of the region to be repainted starting at x
     * @param h the height of the region to be repainted starting at y
     */
    public void updateDisplay(int x, int y, int w, int h) {
        // Only x and y are shifted by the display origin, converted to face pixels. w and h pass
        // through unchanged. For example, a display x of 4 with ratio 2 shifts x by 2.
        getScreenUpdatePolicy().updateFace(x + displayBoundsInFace.x/pixelSize.width,
                                               y + displayBoundsInFace.y/pixelSize.height,
                                           w, h);
    }

    /** Update the whole display through the update policy.
     */
    public void updateDisplay() {
        getScreenUpdatePolicy().updateFace(displayBoundsInFace.x/pixelSize.width,
                                           displayBoundsInFace.y/pixelSize.height,
                                           displayBoundsInFace.width/pixelSize.width,
                                           displayBoundsInFace.height/pixelSize.height);
    }

    /** Update a region of the phone face through the update policy.
     *  The y position is offset by the top of the display.
     */
    public void updateFace(int x, int y, int w, int h) {
        // Only y is offset here, by the display top in face pixels.
        getScreenUpdatePolicy().updateFace(x, y + displayBoundsInFace.y/pixelSize.height, w, h);
    }

    /** Update the whole face through the update policy.
     */
    public void updateFace() {
        getScreenUpdatePolicy().updateFace(0, 0,
                                           facePixelSize.width,
                                           facePixelSize.height);
    }

    /** Returns the delay in milliseconds applied after each graphics
     *  primitive rendered.
     */
    public int getGraphicsPrimLatency() {
        return primLatency;
    }

    public void setGraphicsPrimLatency(int millis) {
        // Negative values are ignored and the current latency is kept.
        if (millis >= 0) {
            primLatency = millis;
        }
    }


    /** Repaint only part of the component.
     */
    private void updateComponent(int x, int y, int w, int h) {
        // A region with negative size, or one lying wholly right of or below the face (in face
        // pixels), is not painted directly. It falls back to refreshing the area under the
        // display, and in full-screen mode it is dropped.
        if (w < 0 || h < 0 ||
            x + w < 0 || y + h < 0 ||
            x >= facePixelSize.width ||
            y >= facePixelSize.height) {
            if (!isFullScreenMode()) {
                // Do the update in an approapriate update policy...  The displayBoundsInFace.height is correct
                // here, because this stuff goes under the screen.
                updateFace(0, displayBoundsInFace.height,
                           facePixelSize.width, facePixelSize.height);
            }
            return;
        }

        // When the component supplies no graphics, nothing is painted and the next call tries
        // again.
        if (componentGraphics == null) {
            Graphics g = getComponent().getGraphics();
            if (g != null) {
                componentGraphics = g.create();
            }
        }

        if (componentGraphics != null) {
            boolean drawBorder = false;

            // This converts face pixels to phone-frame pixels, then offsets and scales into
            // component coordinates. For example, x=10 with ratio 2, faceBounds.x=20 and scale 2
            // gives a clip x of (20+20)*2 = 80.
            x *= pixelSize.width;
            y *= pixelSize.height;
            w *= pixelSize.width;
            h *= pixelSize.height;

            Shape clip = new Rectangle((faceBounds.x + x)*scale,
                                       (faceBounds.y + y)*scale,
                                       w*scale, h*scale);

            componentGraphics.setClip(clip);
            // The border is redrawn before painting when the region reaches above the display.
            // Outside full-screen mode it is also redrawn when the region reaches past any other
            // display edge, so soft buttons and icons under the clip are restored.
            if (y < displayBoundsInFace.y) {
                drawBorder = true;
            }

            if (!drawBorder) {
                if (!isFullScreenMode()) {
                    if (x < displayBoundsInFace.x ||
                        x + w > displayBoundsInFace.x + displayBoundsInFace.width ||
                        y + h > displayBoundsInFace.y + displayBoundsInFace.height) {
                        drawBorder = true;
                    }
                }
            }
            if (drawBorder) {
                drawFaceBorder();
            }
            paint(componentGraphics);
        }
    }

    public void setScreenSoftButtonLabel(int button, String label, String alt) {
        setSoftButtonLabel(button, label, alt);
    }

    private boolean active = true;

    public void setActive(boolean active) {
        this.active = active;
    }

    protected boolean isActive() {
        return active;
    }

    /** Fills the face area, in device coordinates, with gray. */
    public void clear(Graphics g) {
        g.setColor(Color.GRAY);
        g.fillRect(faceBounds.x, faceBounds.y, faceBounds.width, faceBounds.height);
    }

    /** Draws the whole face at the origin, magnified by the given scale. */
    public void paint(int scale, Graphics g) {
        g.drawImage(visibleFaceImage, 0, 0, faceBounds.width * scale,
                    faceBounds.height * scale, null);
    }

    protected void paint(Graphics g) {
        // The component is painted from visibleFaceImage, so the background color model and its
        // gamma apply, scaled by scale.
        g.drawImage(visibleFaceImage,
                    faceBounds.x*scale, faceBounds.y*scale,
                    (faceBounds.x + faceBounds.width)*scale,
                    (faceBounds.y + displayBoundsInFace.y + faceBounds.height)*scale,
                    // Source image corners.
                    0, 0,
                    facePixelSize.width,
                    displayBoundsInFace.y/pixelSize.height + facePixelSize.height,
                    null);
    }

    private void flushFace(int x, int y, int w, int h) {
        setFaceDirty(true);
        updateFace(x, y, w, h);
    }

    /** Supplements Screen.setFaceForegroundColor() by updating the face.
     */
    public void setFaceForegroundColor(Color c) {
        super.setFaceForegroundColor(c);
        updateFace();
    }


    /** Supplements Screen.setFaceBackgroundColor() by updating the face.
     */
    public void setFaceBackgroundColor(Color c) {
        super.setFaceBackgroundColor(c);
        updateFace();
    }


    /** Returns whether the face needs repainting.
     */
    private synchronized boolean isFaceDirty() {
        return dirtyFace;
    }

    /**
     * Access is synchronized because the flag can be set from the periodic updater thread as well
     * as from callers.
     */
    private synchronized void setFaceDirty(boolean dirty) {
        dirtyFace = dirty;
        if (debug.level(4)) {
            debug.println(4, "faceDirty := {0}", String.valueOf(dirty));
        }
    }

    /**
     * Repaints only on explicit update requests and ignores per-primitive notifications.
     */
    public class DefaultDisplayUpdatePolicy implements ScreenUpdatePolicy, ObservableGraphics.Observer {

        public synchronized void updateFace(int x, int y,
                                            int w, int h) {
            updateComponent(x, y, w, h);
        }

        public void updateFace() {
            updateComponent(0, 0,
                            facePixelSize.width,
                            facePixelSize.height);
        }

        public void update(ObservableGraphics g, int x, int y, int w, int h) {
        }


        public String toString() {
            return "[DefaultDisplayUpdatePolicy]";
        }
    }


    /**
     * Ignores explicit requests and repaints each primitive's region as soon as it is drawn.
     */
    public class ImmediateDisplayUpdatePolicy implements ScreenUpdatePolicy, ObservableGraphics.Observer {

        public void updateFace(int x, int y, int w, int h) {
        }

        public void updateFace() {
        }


        public void update(ObservableGraphics g, int x, int y, int w, int h) {
            updateComponent(x, y, w, h);
        }

        public String toString() {
            return "[ImmediateDisplayUpdatePolicy]";
        }
    }


    /** Repaints the accumulated region at a fixed rate from a
     *  background thread.
     */
    public class PeriodicFaceUpdatePolicy implements ScreenUpdatePolicy, ObservableGraphics.Observer {

        private int faceRefreshRate;
        private int faceRefreshRateRange[] = new int[2];

        private int sleepTime;

        /** Accumulate the rectangle to be painted here until the periodic runnable updates it.
         */
        private final Rectangle updateClip = new Rectangle();

        public PeriodicFaceUpdatePolicy(){
            int min = 1;
            int max = 30;
            String property = Device.getProperty("screen.refresh.rateRange", "1,30");
            try {
                // Expects "min,max". Each bound that is not an integer falls back to 1 or 30.
                faceRefreshRateRange[0] = Integer.parseInt(property.substring(0, property.indexOf(',')).trim());
            } catch (NumberFormatException nfe) {
                faceRefreshRateRange[0] = min;
            }

            try {
                faceRefreshRateRange[1] = Integer.parseInt(property.substring(property.indexOf(',') + 1,
                                                                              property.length()).trim());
            } catch (NumberFormatException nfe) {
                faceRefreshRateRange[1] = max;
            }

            // The rate defaults to the upper bound of the range.
            setFaceRefreshRate(Device.getIntegerProperty("screen.refresh.rate", faceRefreshRateRange[1]));

            Runnable screenUpdateRunner = new Runnable() {
                    public void run() {
                        for(;;) {
                            try {
                                Thread.sleep(sleepTime);
                                synchronized (updateClip) {
                                    // An empty pending region means nothing was requested since
                                    // the last pass.
                                    if (updateClip.width > 0 && updateClip.height > 0) {
                                        Rectangle pending = new Rectangle(updateClip);
                                        updateClip.setBounds(0, 0, 0, 0);
                                        updateComponent(pending.x,
                                                        pending.y,
                                                        pending.width,
                                                        pending.height);
                                    }
                                    // Clearing the region and waking every waiting updateFace
                                    // caller must happen together under the lock. Otherwise a
                                    // caller could be released before its area was painted.
                                    updateClip.notifyAll();
                                }
                            } catch (InterruptedException ie) {
                                debug.exception(1, ie);
                            }
                        }
                    }
                };

            Thread screenUpdater = new Thread(screenUpdateRunner, "Periodic Display Updater");
            screenUpdater.start();
        }


        /** Calculate the union of the region requested with the
         * region already awaiting repaint.  Note that this method
         * does not return until the rectangle (x, y, w, h) has
         * been painted, so it should probably not be called by
         * event-triggered methods - it makes the GUI look
         * unresponisve.
         */
        public void updateFace(int x, int y, int w, int h) {
            // The caller blocks here until the updater thread has painted and cleared the pending
            // region. wait() releases the lock, so other callers can keep adding to the region
            // meanwhile.
            boolean fromUpdater = Thread.holdsLock(updateClip);
            synchronized(updateClip) {
                Rectangle clip = new Rectangle(x, y, w, h);
                // An empty pending region is replaced rather than unioned, so that the stale 0,0
                // origin does not stretch the new region.
                if (updateClip.width == 0 || updateClip.height == 0) {
                    updateClip.setBounds(x, y, w, h);
                } else {
                    updateClip.setBounds(updateClip.union(clip));
                }
                if (!fromUpdater) {
                    try {
                        updateClip.wait(); // Wait until this is painted.
                    } catch (InterruptedException ie) {
                        debug.exception(1, ie);
                    }
                }
            }
        }


        /** Does nothing; pending regions are painted by the updater thread.
         */
        public void updateFace() {
        }


        public void update(ObservableGraphics g, int x, int y, int w, int h) {}

        /**
         * This returns the internal array itself, so changes to it alter the range check.
         */
        public int[] getFaceRefreshRateRange() {
            return faceRefreshRateRange;
        }

        public int setFaceRefreshRate(int rate) {
            // A rate outside the inclusive range is ignored, and the current rate is returned. For
            // example, a rate of 20 gives a sleepTime of 50 ms.
            if (rate >= faceRefreshRateRange[0] && rate <= faceRefreshRateRange[1]) {
                synchronized (updateClip) {
                    faceRefreshRate = rate;
                    sleepTime = 1000/faceRefreshRate;
                }
            }
            return faceRefreshRate;
        }

        public int getFaceRefreshRate() {
            synchronized(updateClip) {
                return faceRefreshRate;
            }
        }


        public String toString() {
            return "[PeriodicFaceUpdatePolicy, refresh rate = " + faceRefreshRate +
                "rateRange = (" + faceRefreshRateRange[0] + " - " + faceRefreshRateRange[1] + ")]";
        }
    }


    ObservableGraphics.Observer latencyObserver =
        new ObservableGraphics.Observer () {
            public void update(ObservableGraphics g, int x, int y, int w, int h) {
                if (primLatency == 0) {
                    return;
                }
                try {
                    // An interrupt ends the delay early and is otherwise ignored.
                    Thread.sleep(primLatency);
                } catch (InterruptedException ie) {
                }
            }
        };
}
