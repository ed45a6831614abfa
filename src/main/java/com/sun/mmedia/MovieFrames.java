/*
 * Paints the frames of registered video players onto one shared transparent component placed over
 * the emulator screen face. A frame image and a mask are kept for each player. The mask is the
 * part of the skin face image under the player's bounds. When color keying is on, a frame pixel
 * stays visible only where its mask pixel matches the key color. Players must be added through
 * addMediaPlayer, which creates the surface, before updatePlayer is called. It can also encode a
 * player's current frame as an image stream.
 */
package com.sun.mmedia;

import com.sun.kvem.Screen;
import com.sun.kvem.ScreenImplMMAPI;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class MovieFrames {

    // This class contains frames/image to draw for each movie
    private class MovieFrame {
        // mask image
        private BufferedImage mask;
        private Image frame;

        /**
         * moviePlayingSurface must already exist, because it creates the frame image;
         * addMediaPlayer makes sure of this.
         */
        MovieFrame(MediaPlayer p) {
            createMask(p);
            frame = moviePlayingSurface.createImage(p.getImageProducer());
        }

        /**
         * getSubimage throws RasterFormatException when the bounds reach outside the face image,
         * so the bounds must lie within the face.
         */
        void createMask(MediaPlayer p) {
            BufferedImage faceImage = screen.getFaceImage();
            Rectangle bounds = p.getMovieBounds();
            mask = faceImage.getSubimage(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        void setMask(BufferedImage mask) {
            this.mask = mask;
        }

        BufferedImage getMask() {
            return mask;
        }

        void setFrame(Image f) {
            frame = f;
        }

        Image getFrame() {
            return frame;
        }

        void updatePlayer(MediaPlayer p) {
            createMask(p);
            frame = moviePlayingSurface.createImage(p.getImageProducer());
        }

    }
    private static MovieFrames instance;
    private JComponent moviePlayingSurface;
    /**
     * The default key is opaque black. Only its low 24 bits take part in comparisons.
     */
    private int alphaColor = 0xff000000;
    private Screen screen;
    private JComponent screenComponent;
    /**
     * Keys come from a Hashtable, so adds and removes from other threads are synchronized.
     */
    private Map<MediaPlayer, MovieFrame> movieFramesMap;
    private boolean useColorKeying = false;

    private MovieFrames() {
        movieFramesMap = new Hashtable<MediaPlayer, MovieFrame>();
    }

    public void setScreen(Screen s) {
        screen = s;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreenComponent(JComponent component) {
        screenComponent = component;
    }

    public static synchronized MovieFrames getInstance() {
        if (instance == null) {
            instance = new MovieFrames();
        }
        return instance;
    }

    public void addMediaPlayer(MediaPlayer mediaPlayer) {
        moviePlayingSurface = getMovieComponent();
        MovieFrame frame = new MovieFrame(mediaPlayer);
        movieFramesMap.put(mediaPlayer, frame);
    }

    public void removeMediaPlayer(MediaPlayer mediaPlayer) {
        movieFramesMap.remove(mediaPlayer);
    }

    public void removeAllPlayers() {
        movieFramesMap.clear();
    }

    /**
     * The clip is taken relative to the movie. For example, clip (10,5,50,40) with bounds at
     * (20,30) clips the screen to (30,35,50,40).
     */
    private void setClippingArea(Rectangle clippingArea, Rectangle movieBounds) {
        if (clippingArea == null) {
            return;
        }
        Graphics g = screen.getDisplayGraphics();

        g.setClip((int) (clippingArea.getX() + movieBounds.getX()),
                (int) (clippingArea.getY() + movieBounds.getY()),
                (int) (clippingArea.getWidth()), (int) (clippingArea.getHeight()));
    }

    // Draw a frame
    private void drawFrame(Image f, MediaPlayer mediaPlayer, BufferedImage mask) {
        Rectangle bounds = mediaPlayer.getMovieBounds();
        // Drawing goes to the screen's display graphics at the movie's bounds origin, not to a
        // component's own Graphics.
        Graphics g = screen.getDisplayGraphics();
        setClippingArea(mediaPlayer.getClippingArea(), bounds);
        g.drawImage(getFrame(f, mask),
                (int) bounds.getX(), (int) bounds.getY(), moviePlayingSurface);
    }

    // Get the frame image - masked if necessary
    private Image getFrame(Image image, BufferedImage mask) {
        if (useColorKeying) {
            return makeTransparentImage(image, mask, alphaColor);
        } else {
            return image;
        }

    }

    /**
     * Convert the given image so that all pixels whose mask pixel differs
     * from color become transparent.
     */
    private static Image makeTransparentImage(final Image image, final BufferedImage maskImage, final int color) {
        RGBImageFilter trasparentFilter = new RGBImageFilter() {
            // The alpha bits are forced on both here and for each mask pixel, so only RGB is
            // compared. For example, key 0x00FF00 becomes 0xFF00FF00, and a mask pixel 0xFF0000FF
            // does not match, so its frame pixel gets alpha 0.
            int markerRGB = color | 0xFF000000; // Only consider 24 bit color
            // information

            public final int filterRGB(int x, int y, int rgb) {
                // If the mask pixel differs from the marker color, set alpha to zero
                if ((maskImage.getRGB(x, y) | 0xFF000000) != markerRGB) {
                    // Turn alpha off
                    return 0x00FFFFFF & rgb;
                } else {
                    // Return pixel unmodified
                    return rgb;
                }
            }
        };
        ImageProducer ip = new FilteredImageSource(image.getSource(), trasparentFilter);
        return Toolkit.getDefaultToolkit().createImage(ip);
    }

    /**
     * The player must already be registered, or get returns null and the call fails. This rebuilds
     * both the mask and the frame from the current bounds and producer.
     */
    public void updatePlayer(MediaPlayer mediaPlayer) {
        MovieFrame movieFrame = movieFramesMap.get(mediaPlayer);
        movieFrame.updatePlayer(mediaPlayer);
    }

    private class MoviePlayingSurface extends JComponent {

        /**
         * The g argument is not used; each visible player is drawn through drawFrame. Hidden
         * players are skipped, and the draw order follows the Hashtable's key order.
         */
        public void paintComponent(Graphics g) {
            if (MediaBridge.isVideoPaused() || movieFramesMap.size() <= 0) {
                return;
            }
            Iterator iter = movieFramesMap.keySet().iterator();
            while (iter.hasNext()) {
                MediaPlayer mediaPlayer = (MediaPlayer) iter.next();
                if (!mediaPlayer.isVisible()) {
                    continue;
                }
                MovieFrame mFrame = movieFramesMap.get(mediaPlayer);
                drawFrame(mFrame.getFrame(), mediaPlayer, mFrame.getMask());
            }

        }
    }

    // Lazily creates the transparent surface the video frames are painted on
    private JComponent getMovieComponent() {
        if (moviePlayingSurface == null) {
            moviePlayingSurface = new MoviePlayingSurface();

            // The surface is left non-opaque so that the skin shows through wherever no frame is
            // drawn.
            moviePlayingSurface.setOpaque(false);
            Screen.getInstance().getComponent().add(moviePlayingSurface);
            // Set the bounds of this surface to the face bounds in the skin image
            moviePlayingSurface.setBounds(((ScreenImplMMAPI) Screen.getInstance()).getFaceBoundsInImage());
            ((ScreenImplMMAPI) Screen.getInstance()).setVideoComponent(moviePlayingSurface);
            moviePlayingSurface.setVisible(true);
        }
        return moviePlayingSurface;
    }

    // API to create a frame with alpha based on specifed color
    public void setVideoAlpha(boolean b, int color) {
        // The settings are stored even before any surface exists, so they apply to frames drawn
        // later.
        alphaColor = color;
        useColorKeying = b;
        if (moviePlayingSurface == null) {
            return;
        }
        // The surface is shown only while keying is on. Turning keying on rebuilds every mask from
        // the current bounds.
        moviePlayingSurface.setVisible(b);
        if (b) {
            createMasks();
        }
    }

    // Create masks when video alpha is set
    private void createMasks() {
        Iterator it = movieFramesMap.keySet().iterator();
        while (it.hasNext()) {
            MediaPlayer mediaPlayer = (MediaPlayer) it.next();
            MovieFrame movieFrame = movieFramesMap.get(mediaPlayer);
            movieFrame.createMask(mediaPlayer);
        }

    }

    public InputStream getImageAsStream(MediaPlayer mediaPlayer, String type) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // TYPE_INT_RGB starts all black, so a player with no registered frame encodes as a black
        // image of its bounds size.
        BufferedImage bim = new BufferedImage((int) mediaPlayer.getMovieBounds().getWidth(),
                (int) mediaPlayer.getMovieBounds().getHeight(), BufferedImage.TYPE_INT_RGB);
        MovieFrame frame = movieFramesMap.get(mediaPlayer);
        if (frame != null) {
            Image img = frame.getFrame();
            Graphics g = bim.getGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
        }
        // When no ImageIO writer exists for type, nothing is written and the returned stream is
        // empty.
        ImageIO.write(bim, type, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }
}
