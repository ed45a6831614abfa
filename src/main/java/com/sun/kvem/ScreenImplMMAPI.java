/*
 * Emulates a device screen for a Swing component: it keeps the device face (border, soft buttons,
 * icons and the paintable display) in an offscreen image and copies it, together with media player
 * video frames, onto the component. initialize reads Device properties to lay out face and display
 * geometry, builds the color models and images, wraps the face graphics in an ObservableGraphics
 * and picks a screen update policy, so it must run before any other method. Callers draw through
 * getDisplayGraphics or getFaceGraphics, then ask for an update through the policy. The policy
 * ends in updateComponent, which redraws the border when the region reaches outside the display
 * and then paints the face image.
 */
package com.sun.kvem;

import com.sun.kvem.environment.Debug;
import com.sun.mmedia.MediaBridge;
import com.sun.mmedia.MediaPlayer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class ScreenImplMMAPI extends Screen {

    /*
     * Debugging support
     */
    private static final Debug debug = Debug.create(ScreenImpl.class);

    /*
     * Screen configuration
     */
    private Graphics2D graphics; // used for the display (content)
    /**
     * Copy of the component's graphics, cached by updateComponent and recreated whenever
     * getComponent returns a different component than graphicsComponent.
     */
    private Graphics componentGraphics;
    private JComponent graphicsComponent; // the component componentGraphics was taken from
    private ObservableGraphics faceGraphics; // used for the face components
    /**
     * Graphics on bufferedFaceImage with no observers, so border drawing through it triggers
     * neither latency sleeps nor update-policy callbacks.
     */
    private Graphics2D directFaceGraphics;
    private Rectangle faceBounds; // in image!
    private Rectangle displayBounds; // in the device coordinate system
    private Rectangle scaledFaceBounds; // in the component!!
    /**
     * Paintable display region as an offset inside the face, in image pixels;
     * getDisplayBoundsInFace swaps it for the whole face in full screen mode.
     */
    private Rectangle displayBoundsInFace;
    /**
     * Device pixels per lcdui pixel along x and y, used as a divisor for every coordinate
     * conversion; a zero ratio would make the divisions in initialize throw.
     */
    private Dimension pixelSize;
    private Dimension facePixelSize; // in image pixels
    /**
     * Drawing target for all face and display graphics; it shares its raster with
     * visibleFaceImage, so pixels written here appear there, read through a different color model.
     */
    private BufferedImage bufferedFaceImage;

    /**
     * Image painted onto the component; it reads the shared raster through the screen color model,
     * which carries the device gamma and background color.
     */
    private BufferedImage visibleFaceImage;

    /**
     * Created per screen (main or external) in initialize and repainted by drawFaceBorder and
     * setScreenSoftButtonLabel.
     */
    private SoftButton[] softButtons;

    private IconTable icons;
    /**
     * Component zoom factor: face coordinates are multiplied by it when painting, e.g. a face at
     * x=30 with scale 2 is drawn at x=60 in the component.
     */
    private final int scale = Device.getIntegerProperty("scale", 1);
    /**
     * Set by flushFace and read only through the synchronized isFaceDirty.
     */
    private boolean dirtyFace = true;

    /**
     * The getGraphics latency. Use a positive value to simulate a slow throughput out of the face
     * buffer to the display surface.
     */
    private int primLatency = 0;
    /**
     * Read from screenBorderColor; fills the border strips and is the background of every soft
     * button and icon.
     */
    private Color borderColor;

    /**
     * When set and visible, paint draws it before the movie frames and the face image.
     */
    private JComponent videoComponent;

    /**
     * No repaint is triggered here; the component is picked up on the next paint.
     */
    public void setVideoComponent(JComponent vc) {
        videoComponent = vc;
    }

    /**
     * While false, updateComponent and paint return at once, so nothing reaches the component.
     */
    private boolean active = true;

    private boolean isMain = true;

    /**
     * Non-null only for an external screen with surround_ellipse enabled; all face painting is
     * then clipped to this ellipse.
     */
    private Ellipse2D.Double clippingEllipse = null;

    /**
     * Fields stay unset until initialize runs.
     */
    ScreenImplMMAPI() {}

    private JComponent moviePlayingSurface;

    /**
     * Lazily creates a transparent child of the screen component, sized to faceBounds, whose paint
     * draws the latest frame of each visible player. Players and frames are walked in parallel, so
     * list position pairs a player with its frame.
     */
    private JComponent getMovieComponent() {
        if (moviePlayingSurface == null) {
            moviePlayingSurface = new JComponent() {

                public void paint(Graphics g) {
                    java.util.List players = MMAPIVideoImages.getInstance().getPlayers();
                    List images = MMAPIVideoImages.getInstance().getMovieFrames();
                    // Nothing is drawn while video is paused or no player is registered.
                    if (!MediaBridge.isVideoPaused() && players.size() > 0) {
                        Iterator iter = players.iterator();
                        Iterator imagesIter = images.iterator();

                        while (iter.hasNext()) {

                            MediaPlayer player = (MediaPlayer) iter.next();
                            // Assumes the frame list is at least as long as the player list; a
                            // shorter one throws NoSuchElementException.
                            Image image = (Image) imagesIter.next();
                            if (player.isVisible()) {

                                // Windowed players draw into the display area at their movie
                                // bounds, stretched to the bounds size.
                                if (!player.isFullScreenMode()) {
                                    Rectangle bounds = player.getMovieBounds();
                                    Rectangle area = player.getClippingArea();
                                    Graphics gfx = getDisplayGraphics();
                                    /*
                                     * in full screen mode, shift by the y offset of the paintable
                                     * area
                                     */
                                    if (isFullScreenMode()) {
                                        gfx.translate(0, -displayBoundsInFace.y);
                                    }
                                    // The clipping area is relative to the movie origin, e.g.
                                    // bounds at (10,20) and area (5,5,30,40) clip to
                                    // (15,25,30,40).
                                    if (area != null) {
                                        gfx.setClip((int) (area.getX() + bounds.getX()), (int) (area
                                                .getY() + bounds.getY()), (int) area.getWidth(),
                                                (int) area.getHeight());
                                    }

                                    gfx.drawImage(image, (int) bounds.getX(), (int) bounds.getY(),
                                            (int) bounds.getWidth(), (int) bounds.getHeight(),
                                            moviePlayingSurface);
                                    // Reverses the translation above so the graphics copy is back
                                    // at the display origin.
                                    if (isFullScreenMode()) {
                                        gfx.translate(0, displayBoundsInFace.y);
                                    }
                                } else {
                                    // A full screen player is stretched over the whole face; with
                                    // an ellipse it goes through the display graphics, otherwise
                                    // through the face graphics.
                                    if (clippingEllipse != null) {
                                        getDisplayGraphics().drawImage(image, 0, 0,
                                                faceBounds.width, faceBounds.height,
                                                moviePlayingSurface);

                                    } else {
                                        getFaceGraphics().drawImage(image, 0, 0, faceBounds.width,
                                                faceBounds.height, moviePlayingSurface);
                                    }
                                }
                            }
                        }
                    }
                }
            };
            // Non-opaque so the component behind it still shows where no frame is drawn.
            moviePlayingSurface.setOpaque(false);
            getComponent().add(moviePlayingSurface);
            moviePlayingSurface.setBounds(faceBounds);
        }
        return moviePlayingSurface;
    }

    /**
     * Ensures the movie surface exists before the player is registered with it.
     */
    public synchronized void addMediaPlayer(MediaPlayer player) {
        MMAPIVideoImages.getInstance().addMediaPlayer(player,
                getMovieComponent());
    }

    public synchronized void removeMediaPlayer(MediaPlayer player) {
        MMAPIVideoImages.getInstance().removeMediaPlayer(player);
    }

    /**
     * Encodes the player's current frame in the given ImageIO format; with no frame the stream is
     * empty. The frame is drawn unscaled at the origin of an RGB image sized to the movie bounds.
     * ImageIO.write returns false when no writer exists for the format, which also yields an empty
     * stream.
     */
    public InputStream getImageAsStream(MediaPlayer p, String format) throws IOException {
        Image image = MMAPIVideoImages.getInstance().getMovieFrame(p);
        if (image == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedImage bufferedImage = new BufferedImage((int) (p.getMovieBounds().getWidth()),
                (int) (p.getMovieBounds().getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics g = bufferedImage.getGraphics();
        g.drawImage(image, 0, 0, getComponent());
        g.dispose();
        ImageIO.write(bufferedImage, format, bos);
        byte[] result = bos.toByteArray();

        return new ByteArrayInputStream(result);
    }

    /*
     * Latency emulation support.
     */
    ObservableGraphics.Observer latencyObserver = new ObservableGraphics.Observer() {

        // Sleeps primLatency milliseconds on each drawing notification to slow face updates; the
        // zero check matters because setGraphicsPrimLatency can lower the value after
        // registration. Interrupts are ignored.
        public void update(ObservableGraphics g, int x, int y, int w, int h) {
            if (primLatency == 0) {
                return;
            }
            try {
                Thread.sleep(primLatency);
            } catch (InterruptedException e) {}
        }

    };

    /**
     * Order matters: faceBounds must exist before the display defaults, pixelSize before
     * facePixelSize, the policy before it is added as an observer, and soft buttons and icons
     * before drawFaceBorder. Any exception is printed and leaves the remaining fields unset.
     */
    protected void initialize(boolean isMain) {
        try {
            String prefix = "";

            String prop;

            this.isMain = isMain;
            // The external screen reads its own screen.* properties under the external. prefix and
            // may get an elliptical clip.
            if (!isMain) {
                prefix += "external.";
                clippingEllipse = null;
                if (Device.getBooleanProperty("surround_ellipse", false)) {
                    try {
                        // Width and height default to -1; if any property read throws, no ellipse
                        // is used.
                        clippingEllipse = new Ellipse2D.Double(Device.getIntegerProperty(
                                "external_ellipse_x", 0), Device
                                .getIntegerProperty("external_ellipse_y", 0), Device
                                .getIntegerProperty("external_ellipse_width", -1), Device
                                .getIntegerProperty("external_ellipse_height", -1));
                    } catch (Exception e) {
                        clippingEllipse = null;
                    }
                }
            }

            /*
             * The following paragraph is a set of properties specific to this instance of the
             * screen. Use the prefix 'external.' as we support that Hack.
             */

            /* the dimensions and position of the face */
            faceBounds = new Rectangle(Device.getIntegerProperty(prefix + "screen.x", 0), Device
                    .getIntegerProperty(prefix + "screen.y", 0), Device.getIntegerProperty(prefix
                    + "screen.width", 0), Device.getIntegerProperty(prefix + "screen.height", 0));
            debug.println(1, "Face bounds are {0}", faceBounds);
            // Face bounds multiplied by the component scale, e.g. (30,60,180,200) with scale 2
            // becomes (60,120,360,400).
            scaledFaceBounds = new Rectangle(faceBounds.x * scale, faceBounds.y * scale,
                    faceBounds.width * scale, faceBounds.height * scale);

            /* the dimensions and position of the paintable display in the face */
            displayBoundsInFace = new Rectangle(Device.getIntegerProperty(prefix
                    + "screenPaintableRegion.x", 0), Device.getIntegerProperty(prefix
                    + "screenPaintableRegion.y", 0), Device.getIntegerProperty(prefix
                    + "screenPaintableRegion.width", faceBounds.width), Device.getIntegerProperty(
                    prefix + "screenPaintableRegion.height", faceBounds.height));
            // The paintable region defaults to the whole face, so without screenPaintableRegion
            // properties display and face coincide.
            debug.println(1, "Display bounds (in face) are {0}", displayBoundsInFace);

            /* the dimensions of the display in the device coordinate system */
            displayBounds = new Rectangle(displayBoundsInFace.x + faceBounds.x, displayBoundsInFace.y
                    + faceBounds.y, displayBoundsInFace.width, displayBoundsInFace.height);

            /* the number of device pixel in one javax.microedition.lcdui pixel */
            pixelSize = new Dimension(Device.getIntegerProperty(prefix + "screenPixelRatio.x", 1),
                    Device.getIntegerProperty(prefix + "screenPixelRatio.y", 1));

            // Integer division truncates, e.g. a face 241 pixels wide with ratio 2 is 120 lcdui
            // pixels wide.
            facePixelSize = new Dimension(faceBounds.width / pixelSize.width, faceBounds.height
                    / pixelSize.height);

            // A missing or unrecognised mode falls back to the default policy, which also forces
            // screenDoubleBuffer to true.
            prop = Device.getProperty("screen.refresh.mode");
            if ("immidiate".equals(prop)) {
                setScreenUpdatePolicy(new ImmediateDisplayUpdatePolicy());
            } else if ("periodic".equals(prop)) {
                setScreenUpdatePolicy(new PeriodicFaceUpdatePolicy());
            } else {
                setScreenUpdatePolicy(new DefaultDisplayUpdatePolicy());
                Device.getProperties().put("screenDoubleBuffer", "true");
            }

            debug.println(1, "Update policy is {0}", getScreenUpdatePolicy().toString());

            /*
             * Determine number of colors
             */
            int numColors = Device.getIntegerProperty("colorCount", 256);
            // Fewer than two colors is raised to two and recorded as a monochrome device, so later
            // property reads agree.
            if (numColors < 2) {
                Debug.warning("A device must support at least two colors");
                numColors = 2;
                Device.getProperties().put("colorCount", "2");
                Device.getProperties().put("isColor", "false");
            }
            debug.println(1, "{0} colors", numColors);

            boolean color = Device.getBooleanProperty("isColor", false);
            String gammaProp = Device.getProperty("gamma", "1.0");
            // A non-numeric gamma throws NumberFormatException, which the outer catch prints,
            // abandoning the rest of initialization.
            float gamma = (new Float(gammaProp)).floatValue();
            debug.println(1, "Gamma correction = {0}", gammaProp);

            /*
             * Get the appropriate color model.
             */
            Color bg = new Color(Device.getIntegerProperty("screenBGColor", 0x00FFFFFF));
            borderColor = new Color(Device.getIntegerProperty("screenBorderColor", 0x00FFFFFF));

            debug.println(1, "Background color = {0}", bg);
            // A color device with a power-of-two count in [8, 2^24) is promoted to full 24-bit
            // color, e.g. 4096 becomes 16777216, while 1000 or a monochrome 4096 stays as is.
            if (numColors >= 8 && numColors < (1 << 24)) {
                /* Is numColors a power of 2? */
                if ((numColors & (numColors - 1)) == 0 && color) {
                    numColors = 1 << 24;
                }
            }
            ColorModel bufferColorModel,
                    screenColorModel;
            // The buffer model uses neutral gamma and white, the screen model the device gamma and
            // background, so only the visible image shows gamma and background effects.
            bufferColorModel = ColorModelFactory.createColorModel(numColors, color, 1.0f,
                    Color.white);
            screenColorModel = ColorModelFactory.createColorModel(numColors, color, gamma, bg);
            // One raster backs both images so drawing into the buffer never needs copying.
            WritableRaster wr = bufferColorModel.createCompatibleWritableRaster(facePixelSize.width,
                    facePixelSize.height);
            visibleFaceImage = new BufferedImage(screenColorModel, wr, true, null);
            // When the factory returns the same model instance, one image object serves both
            // roles.
            if (screenColorModel == bufferColorModel) {
                bufferedFaceImage = visibleFaceImage;
            } else {
                bufferedFaceImage = new BufferedImage(bufferColorModel, wr, true, null);
            }

            /* Set rendering hints on the graphics object: */
            directFaceGraphics = (Graphics2D) bufferedFaceImage.getGraphics();
            // Dithering and antialiasing are off so each drawn pixel lands exactly as requested in
            // the limited color model.
            directFaceGraphics.setRenderingHint(RenderingHints.KEY_DITHERING,
                    RenderingHints.VALUE_DITHER_DISABLE);
            directFaceGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            directFaceGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            directFaceGraphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                    RenderingHints.VALUE_COLOR_RENDER_SPEED);

            /*
             * If the alpha channel is not enabled in the properties, draw with the Porter Duff
             * 'source' rule.
             */

            if (!Device.getBooleanProperty("enableAlphaChannel", true)) {
                directFaceGraphics.setComposite(AlphaComposite.Src);
            }

            /*
             * Build the observable graphics.
             */
            faceGraphics = new ObservableGraphics(directFaceGraphics);

            // The latency observer is registered only when this is positive at initialization;
            // setGraphicsPrimLatency changes the delay only if it was registered here.
            this.primLatency = Device.getIntegerProperty("screen.graphicsLatency", 0);
            if (this.primLatency > 0) {
                faceGraphics.addObserver(latencyObserver);
            }
            // Every policy class here implements Observer; only the immediate policy acts on these
            // notifications.
            faceGraphics.addObserver((ObservableGraphics.Observer) getScreenUpdatePolicy());

            // Display graphics are a face-graphics child translated and clipped to the display
            // region in lcdui pixels, e.g. region x=10 with ratio 2 gives origin x=5.
            graphics =
                    (Graphics2D) faceGraphics.create(displayBoundsInFace.x / pixelSize.width,
                            displayBoundsInFace.y / pixelSize.height, displayBoundsInFace.width
                                    / pixelSize.width, displayBoundsInFace.height / pixelSize.height);

            // Soft buttons and icons must exist before drawFaceBorder paints them below.
            softButtons = SoftButton.createSoftButtons(isMain);
            icons = IconTable.create(isMain);

            faceGraphics.setColor(getFaceBackgroundColor());

            // With an ellipse only its interior is filled with the face background.
            if (clippingEllipse != null) {
                Shape oldClip = faceGraphics.getClip();
                faceGraphics.clip(clippingEllipse);
                faceGraphics.fillRect(0, 0, faceBounds.width, faceBounds.height);

                if (oldClip != null) {
                    faceGraphics.clip(oldClip);
                }
            } else {
                faceGraphics.fillRect(0, 0, faceBounds.width, faceBounds.height);
            }

            /*
             * Draw the border the first time around
             */
            drawFaceBorder();
            // Pushes the whole face through the chosen policy so the first frame reaches the
            // component.
            updateFace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the strips around the display area, a separator line, the soft buttons and the icons
     * on the unobserved face graphics. Nothing is drawn in full screen mode, where the display
     * covers the whole face.
     */
    private void drawFaceBorder() {
        if (!isFullScreenMode()) {
            Graphics g = directFaceGraphics;

            g.setColor(borderColor);

            Shape oldClip = null;

            if (clippingEllipse != null) {
                oldClip = g.getClip();
                g.setClip(clippingEllipse);
            }

            // The top strip gets a horizontal gradient between two fixed colors, cycling every
            // half face width; a plain Graphics falls back to the border color.
            if (displayBoundsInFace.y > 0) {
                if (g instanceof Graphics2D) {
                    Graphics2D g2 = (Graphics2D) g;
                    Paint oldPaint = g2.getPaint();
                    g2.setPaint(new GradientPaint(0, 0, new Color(0xbeb19f), faceBounds.width / 2,
                            0, new Color(0xdbd2c5), true));
                    g2.fillRect(0, 0, faceBounds.width, displayBoundsInFace.y);
                    g2.setPaint(oldPaint);
                } else {
                    g.fillRect(0, 0, faceBounds.width, displayBoundsInFace.y);
                }
            }

            // Bottom strip, from the display's lower edge to the face bottom.
            if ((displayBoundsInFace.y + displayBoundsInFace.height) < faceBounds.height) {
                g.fillRect(0, displayBoundsInFace.y + displayBoundsInFace.height, faceBounds.width,
                        faceBounds.height - (displayBoundsInFace.y + displayBoundsInFace.height));
            }

            // Left and right strips span only the display's height, since top and bottom strips
            // already cover the corners.
            if (displayBoundsInFace.x > 0) {
                g.fillRect(0, displayBoundsInFace.y, displayBoundsInFace.x, displayBoundsInFace.height);
            }

            if ((displayBoundsInFace.x + displayBoundsInFace.width) < faceBounds.width) {
                g.fillRect(displayBoundsInFace.x + displayBoundsInFace.width, displayBoundsInFace.y, faceBounds.width
                        - (displayBoundsInFace.x + displayBoundsInFace.width), displayBoundsInFace.height);
            }

            // With more than 3 pixels below the display, a dark line and a lighter line one pixel
            // lower separate display from border.
            if ((faceBounds.height - displayBoundsInFace.y - displayBoundsInFace.height) > 3) {
                g.setColor(new Color(0x6a6a6a));
                g.drawLine(0, displayBoundsInFace.y + displayBoundsInFace.height, faceBounds.width
                        , displayBoundsInFace.y + displayBoundsInFace.height);
                g.setColor(new Color(0xffffff));
                g.drawLine(1, displayBoundsInFace.y + displayBoundsInFace.height + 1
                        , faceBounds.width - 1, displayBoundsInFace.y + displayBoundsInFace.height + 1);
            }

            /*
             * Redraw the softbuttons and icons
             */
            Shape clip = g.getClip();
            Color fg = getFaceForegroundColor();
            // The clip is reset after each button because a button's paint may change it.
            for (int i = 0; i < softButtons.length; i++) {
                softButtons[i].setBackground(borderColor);
                softButtons[i].setForeground(fg);
                softButtons[i].paint(g);
                g.setClip(clip);
            }
            // Icons get the border color as background and paint with their current state.
            for (Enumeration icons = this.icons.icons(); icons.hasMoreElements(); ) {
                Icon icon = (Icon) icons.nextElement();
                icon.setBackground(borderColor);
                icon.paint(g);
            }
            if (clippingEllipse != null && oldClip != null) {
                g.setClip(oldClip);
            }
        }
    }

    /**
     * Returns a fresh copy each call, so callers may change clip, color or translation without
     * affecting other users; its origin is the display's top-left corner.
     */
    public Graphics2D getDisplayGraphics() {
        return (Graphics2D) graphics.create();
    }

    /**
     * Fresh copy of the observed face graphics; drawing through it notifies the observers.
     */
    public Graphics2D getFaceGraphics() {
        return (Graphics2D) faceGraphics.create();
    }

    /**
     * Return a handle to the current face
     * 
     * @return the face image
     */
    public BufferedImage getFaceImage() {
        return bufferedFaceImage;
    }

    /**
     * The face and size getters return copies so callers cannot change the stored geometry.
     */
    public Rectangle getFaceBoundsInImage() {
        return new Rectangle(faceBounds);
    }

    public Rectangle getFaceBoundsInComponent() {
        return new Rectangle(scaledFaceBounds);
    }

    public Dimension getFaceSize() {
        return new Dimension(facePixelSize);
    }

    /**
     * In full screen mode the display occupies the whole face starting at its origin.
     */
    public Rectangle getDisplayBoundsInFace() {
        if (!isFullScreenMode()) {
            return new Rectangle(displayBoundsInFace);
        } else {
            return new Rectangle(0, 0, faceBounds.width, faceBounds.height);
        }
    }

    /**
     * Indices at or beyond the button count are ignored. The button is redrawn and flushed only
     * when this screen's main flag matches the current main screen.
     */
    public void setScreenSoftButtonLabel(int index, String label, String shortLabel) {
        if (softButtons.length > index) {
            softButtons[index].setText(label, shortLabel);
            if (Screen.isMainScreen() == isMain) {
                Graphics2D fg = getFaceGraphics();
                softButtons[index].paint(fg);
                Rectangle r = softButtons[index].getBounds();
                updateComponent(r.x, r.y, r.width, r.height);
            }
        }
    }

    /**
     * index must be within the soft button array.
     */
    public String getSoftButtonLabel(int index) {
        return softButtons[index].getText();
    }

    /**
     * Comes from the softbutton.count property, not from the array built in initialize.
     */
    public int getSoftButtonCount() {
        return Device.getIntegerProperty("softbutton.count", 0);
    }

    /**
     * Display size in lcdui pixels, e.g. a 240x320 display with ratio 2 reports 120x160; full
     * screen mode reports the whole face.
     */
    public Dimension getDisplaySize() {
        if (!isFullScreenMode()) {
            return new Dimension(displayBounds.width / pixelSize.width, displayBounds.height
                    / pixelSize.height);
        } else {
            return new Dimension(faceBounds.width / pixelSize.width, faceBounds.height
                    / pixelSize.height);
        }
    }

    public boolean isColor() {
        return Device.getBooleanProperty("isColor", false);
    }

    public int getColorCount() {
        return Device.getIntegerProperty("colorCount", 256);
    }

    public int getAlphaLevelCount() {
        return Device.getIntegerProperty("alphaLevelCount", 256);
    }

    /**
     * Showing starts the window system of the KVM device interface and hiding shuts it down.
     */
    public void setVisible(boolean visible) {
        KVMDeviceInterface dev = KVMBridge.getBridge().getKVMDeviceInterface();
        if (visible) {
            dev.initializeWindowSystem();
        } else {
            dev.finalizeWindowSystem();
        }
    }

    /**
     * An unknown icon name only logs a warning. The flushed region keeps the old origin and takes
     * the larger of the old and new sizes so both appearances are covered.
     */
    public void setIconState(String name, String state) {
        Icon icon = icons.getIcon(name);
        if (icon == null) {
            System.err.println("Warning: no icon named '" + name + "'");
            return;
        }

        Rectangle oldBounds = icon.getBounds();
        icon.setState(state, faceGraphics);
        Rectangle newBounds = icon.getBounds();
        updateComponent(oldBounds.x, oldBounds.y, Math.max(oldBounds.width, newBounds.width),
                Math.max(oldBounds.height, newBounds.height));
    }

    /**
     * Converts display coordinates to face coordinates by adding the display offset in lcdui
     * pixels, e.g. offset y=40 with ratio 2 turns y=10 into y=30.
     */
    public void updateDisplay(int x, int y, int width, int height) {
        getScreenUpdatePolicy().updateFace(x + getDisplayBoundsInFace().x / pixelSize.width, y
                + getDisplayBoundsInFace().y / pixelSize.height, width, height);
    }

    /**
     * Flushes the whole display region, in lcdui face coordinates.
     */
    public void updateDisplay() {
        getScreenUpdatePolicy().updateFace(getDisplayBoundsInFace().x / pixelSize.width,
                getDisplayBoundsInFace().y / pixelSize.height,
                getDisplayBoundsInFace().width / pixelSize.width,
                getDisplayBoundsInFace().height / pixelSize.height);
    }

    /**
     * Only the vertical display offset is added; x is passed through as given.
     */
    public void updateFace(int x, int y, int width, int height) {
        getScreenUpdatePolicy().updateFace(x,
                y + getDisplayBoundsInFace().y / pixelSize.height, width, height);
    }

    /**
     * Flushes the entire face.
     */
    public void updateFace() {
        getScreenUpdatePolicy().updateFace(0, 0, facePixelSize.width, facePixelSize.height);
    }

    public int getGraphicsPrimLatency() {
        return primLatency;
    }

    /**
     * Negative values are ignored.
     */
    public void setGraphicsPrimLatency(int i) {
        if (i >= 0) {
            this.primLatency = i;
        }
    }

    /**
     * Takes a region in lcdui face pixels, scales it to device pixels and then by the component
     * scale to set the clip, redraws the border if the region reaches outside the display, and
     * paints the face.
     */
    private void updateComponent(int x, int y, int width, int height) {

        if (!isActive()) {
            return;
        }

        /*
         * Sanity check.
         */
        if (width < 0 || height < 0 || (x + width) < 0 || (y + height) < 0 ||
                x >= facePixelSize.width || y >= facePixelSize.height) {
            // Drops regions that are empty-sized, lie wholly left or above the face, or start
            // beyond it, e.g. x=-5 with width 3 ends at -2 and is dropped.
            return;
        }

        // The component graphics are fetched once per component (each run's device view) and
        // cached. If the component has no graphics yet, nothing is painted and the next call tries
        // again.
        if (componentGraphics == null || graphicsComponent != getComponent()) {
            Graphics componentGraphics = getComponent().getGraphics();
            if (componentGraphics == null) {
                return;
            }
            // A copy is cached so setting its clip leaves the component's own graphics untouched.
            this.componentGraphics = componentGraphics.create();
            graphicsComponent = getComponent();
        }

        /*
         * Determine the bounds of the extent.
         */
        x *= pixelSize.width;
        y *= pixelSize.height;
        width *= pixelSize.width;
        height *= pixelSize.height;

        // Clip in component coordinates, e.g. faceBounds.x=30 and x=10 with ratio 2 and scale 2
        // gives (30+20)*2=100.
        componentGraphics.setClip((faceBounds.x + x) * scale, (faceBounds.y + y) * scale,
                width * scale, height * scale);

        // A region above the display always triggers a border redraw; outside full screen mode,
        // reaching past the display's left, right or bottom edge does too, e.g. display top 40 and
        // y=20.
        boolean fRepaintBorder = (y < getDisplayBoundsInFace().y);
        if (!fRepaintBorder && !isFullScreenMode()) {
            fRepaintBorder = (fRepaintBorder || (x < displayBoundsInFace.x)
                    || (x + width) > (displayBoundsInFace.x + displayBoundsInFace.width)
                    || ((y + height) > (displayBoundsInFace.y + displayBoundsInFace.height)));
        }
        if (fRepaintBorder) {
            drawFaceBorder();
        }

        paint(componentGraphics);
    }

    /**
     * Paints in order: video component, movie frames, then the face image over them, all inside
     * the ellipse when one is set, and finally asks the face pane to repaint.
     */
    protected void paint(Graphics g) {

        if (!isActive()) {
            return;
        }
        if ((videoComponent != null) && videoComponent.isVisible()) {
            videoComponent.paint(g);
        }

        Shape oldClip = null;

        if (clippingEllipse != null) {
            oldClip = g.getClip();
            g.setClip(clippingEllipse);
        }
        getMovieComponent().paint(g);
        // The face image fills the face; a source past its bottom (Xrender draws stale pixels
        // there) would paint below the face.
        g.drawImage(visibleFaceImage, faceBounds.x * scale, faceBounds.y * scale,
                (faceBounds.x + faceBounds.width) * scale, (faceBounds.y + faceBounds.height) * scale,
                0, 0, facePixelSize.width, facePixelSize.height, null
        );
        // getFacePane is called twice; a null result skips the repaint.
        if ((super.getFacePane(this)) != null) {
            super.getFacePane(this).repaint();
        }

        if (clippingEllipse != null && oldClip != null) {
            g.setClip(oldClip);
        }
    }

    /**
     * Draws the face image at the graphics origin scaled by the given factor instead of the field,
     * ignoring the face offset; nothing happens without a face pane or while inactive.
     */
    public void paint(int scale, Graphics g) {
        if (super.getFacePane(this) == null || !isActive()) {
            return;
        }

        Shape oldClip = null;
        if (clippingEllipse != null) {
            oldClip = g.getClip();
            g.setClip(clippingEllipse);
        }
        g.drawImage(visibleFaceImage, 0, 0, faceBounds.width * scale, faceBounds.height * scale, null);
        if (clippingEllipse != null && oldClip != null) {
            g.setClip(oldClip);
        }

    }

    /**
     * Marks the face dirty before flushing the region through the policy.
     */
    private void flushFace(int x, int y, int width, int height) {
        setFaceDirty(true);
        updateFace(x, y, width, height);
    }

    /**
     * A color change affects the whole face, so everything is flushed.
     */
    public void setFaceForegroundColor(Color c) {
        super.setFaceForegroundColor(c);
        updateFace();
    }

    public void setFaceBackgroundColor(Color c) {
        super.setFaceBackgroundColor(c);
        updateFace();
    }

    /**
     * Synchronized together with setFaceDirty so the flag is read and written under the screen's
     * lock.
     */
    private synchronized boolean isFaceDirty() {
        return dirtyFace;
    }

    private synchronized void setFaceDirty(boolean dirty) {
        dirtyFace = dirty;
        if (debug.level(4)) {
            debug.println(4, "faceDirty := {0}", String.valueOf(dirty));
        }
    }

    /*
     * Display update policies.
     */
    public class DefaultDisplayUpdatePolicy
            implements ScreenUpdatePolicy, ObservableGraphics.Observer {

        /**
         * Repaints only on explicit updateFace calls and ignores drawing notifications;
         * synchronizing on the policy serializes concurrent repaints.
         */
        public synchronized void updateFace(int x, int y, int width, int height) {
            updateComponent(x, y, width, height);
        }

        public void updateFace() {
            updateComponent(0, 0, facePixelSize.width, facePixelSize.height);
        }

        public void update(ObservableGraphics g, int x, int y, int width, int height) {}

        public String toString() {
            return "[DefaultDisplayUpdatePolicy]";
        }
    }

    /**
     * Repaints on every drawing notification from the face graphics and ignores explicit
     * updateFace calls.
     */
    public class ImmediateDisplayUpdatePolicy
            implements ScreenUpdatePolicy, ObservableGraphics.Observer {

        public void updateFace(int x, int y, int width, int height) {}

        public void updateFace() {}

        public void update(ObservableGraphics g, int x, int y, int width, int height) {
            updateComponent(x, y, width, height);
        }

        public String toString() {
            return "[ImmediateDisplayUpdatePolicy]";
        }
    }

    /**
     * Collects requested regions into one pending rectangle that a background thread flushes at
     * the refresh rate, while requesting threads block until a flush cycle passes.
     */
    public class PeriodicFaceUpdatePolicy implements ScreenUpdatePolicy, ObservableGraphics.Observer {
        /**
         * Frames per second, kept within faceRefreshRateRange.
         */
        private int faceRefreshRate;

        /**
         * Holds minimum then maximum allowed rate.
         */
        private int[] faceRefreshRateRange = new int[2];

        /**
         * Milliseconds the worker sleeps between flushes, derived as 1000 / rate.
         */
        private int sleepTime;

        /**
         * Both the pending region and the lock guarding rate, sleep time and the wait/notify
         * handshake.
         */
        private final Rectangle updateClip = new Rectangle();

        /**
         * Parses screen.refresh.rateRange as "min,max"; a non-numeric half falls back to 1 or 30
         * on its own. The starting rate is screen.refresh.rate or the maximum.
         */
        public PeriodicFaceUpdatePolicy() {

            /*
             * Setup the display refresh.
             */
            String prop = Device.getProperty("screen.refresh.rateRange", "1,30");

            try {
                faceRefreshRateRange[0] = Integer.parseInt(prop.substring(0, prop.indexOf(','))
                        .trim());
            } catch (NumberFormatException e) {
                faceRefreshRateRange[0] = 1;
            }
            try {
                faceRefreshRateRange[1] = Integer.parseInt(prop
                        .substring(prop.indexOf(',') + 1, prop.length()).trim());
            } catch (NumberFormatException e) {
                faceRefreshRateRange[1] = 30;
            }
            setFaceRefreshRate(Device.getIntegerProperty("screen.refresh.rate", faceRefreshRateRange[1]));

            // Runs forever: sleeps, flushes and clears any pending region, then wakes every
            // waiting caller even when nothing was pending.
            Thread refreshWorker = new Thread(new Runnable() {

                public void run() {
                    for (;;) {
                        try {
                            Thread.sleep(sleepTime);
                            synchronized (updateClip) {

                                /*
                                 * Only repaint when an update area is pending.
                                 */
                                if (updateClip.width > 0 && updateClip.height > 0) {
                                    // updateComponent runs while holding updateClip, so new
                                    // requests wait until this flush is done.
                                    updateComponent(updateClip.x,
                                            updateClip.y, updateClip.width,
                                            updateClip.height);
                                    updateClip.setBounds(0, 0, 0, 0);
                                }
                                updateClip.notifyAll();
                            }
                        } catch (InterruptedException ie) {
                            debug.exception(1, ie);
                        }
                    }
                }

            }, "Periodic Display Updater");
            refreshWorker.start();
        }

        /**
         * Merges the region into the pending one, e.g. pending (0,0,10,10) plus (20,5,10,10) gives
         * (0,0,30,15); a zero-sized pending region is replaced. wait releases the lock so the
         * worker can flush.
         */
        public void updateFace(int x, int y, int w, int h) {
            synchronized (updateClip) {

                /*
                 * Update the clip.
                 */
                if (updateClip.width == 0 || updateClip.height == 0) {
                    updateClip.setBounds(x, y, w, h);
                } else {
                    Rectangle r = new Rectangle(x, y, w, h);
                    updateClip.setBounds(updateClip.union(r));
                }

                /*
                 * Force the calling thread to wait until the update has been done to provide flow
                 * control.
                 */
                try {
                    updateClip.wait();
                } catch (InterruptedException ie) {
                    debug.exception(1, ie);
                }
            }
        }

        /**
         * Whole-face and observer updates do nothing here; only explicit regions are queued.
         */
        public void updateFace() {}

        public void update(ObservableGraphics g, int x, int y, int width, int height) {}

        /**
         * Returns the internal array itself, not a copy.
         */
        public int[] getFaceRefreshRateRange() {
            return faceRefreshRateRange;
        }

        /**
         * A rate outside the range is not applied; the result is the rate now in effect. E.g. 30
         * gives a sleep of 33 ms.
         */
        public int setFaceRefreshRate(int rate) {
            if (rate >= faceRefreshRateRange[0] && rate <= faceRefreshRateRange[1]) {
                synchronized (updateClip) {
                    faceRefreshRate = rate;
                    sleepTime = 1000 / rate;
                }
            }
            return faceRefreshRate;
        }

        /**
         * Read under the same lock that setFaceRefreshRate writes under.
         */
        public int getFaceRefreshRate() {
            int rate;
            synchronized (updateClip) {
                rate = faceRefreshRate;
            }
            return rate;
        }

        public String toString() {
            return "[PeriodicFaceUpdatePolicy, refresh rate = " + faceRefreshRate
                    + "rateRange = (" + faceRefreshRateRange[0] + " - " + faceRefreshRateRange[1]
                    + ")]";
        }
    }

    /**
     * Turning this off stops updateComponent and paint from reaching the component.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    protected boolean isActive() {
        return active;
    }

    /**
     * Fills the face rectangle with gray at its image-coordinate position, unscaled, restricted to
     * the ellipse when one is set.
     */
    public void clear(Graphics g) {
        g.setColor(Color.GRAY);
        if (clippingEllipse != null) {
            Shape oldClip = g.getClip();
            g.setClip(clippingEllipse);
            g.fillRect(faceBounds.x, faceBounds.y, faceBounds.width,
                    faceBounds.height);
            g.setClip(oldClip);
        } else {
            g
                    .fillRect(faceBounds.x, faceBounds.y, faceBounds.width,
                            faceBounds.height);
        }
    }

}
