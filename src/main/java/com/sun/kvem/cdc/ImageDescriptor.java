/*
 * Records a face image and the rectangle a screen occupies in it, and reads that area back as ARGB
 * pixels through getData. Instances come from a ScreenImage, covering its full dimension from the
 * origin, or from a ScreenSpi's display bounds, and each is registered in a static map under an id
 * that dispose removes.
 */
package com.sun.kvem.cdc;

import com.sun.kvem.ScreenImage;
import com.sun.kvem.ScreenSpi;
import com.sun.kvem.ScreenState;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class ImageDescriptor implements ImageDescriptorMBean {
    int x, y, width, height;
    BufferedImage image;
    static final Map<Integer, ImageDescriptor> map =
        new HashMap<Integer, ImageDescriptor>();
    static int nextID;

    protected ScreenImage screen;
    public ImageDescriptor() {
    }

    public void setScreen(ScreenImage screen) {
        this.screen = screen;
    }

    /**
     * setScreen must be called first, since every value here comes from the screen.
     */
    public void create() {
        image = screen.getFaceImage();
        Rectangle d = new Rectangle(0, 0, screen.getDimension().width, screen.getDimension().height);
        x = d.x;
        y = d.y;
        width = d.width;
        height = d.height;
        map.put(nextID(), this);
    }

    ImageDescriptor(BufferedImage img) {
        this(img, 0, 0, img.getWidth(), img.getHeight());
    }

    ImageDescriptor(BufferedImage img, int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.image = img;
        this.width = w;
        this.height = h;
    }
    public int[] getData() {
        // Sized at width*height ints, which getRGB fills with one packed
        // ARGB int per pixel.
        int[] array = new int[width * height];
        // getRGB fills the passed array and returns it, so this keeps the same array.
        array = image.getRGB(x, y, width, height, array, 0, width);
        return array;
    }

    public static void dispose(int id) {
        map.remove(id);
    }

    /**
     * A counter separate from GraphicsDescriptor's, so these ids need not match screen ids.
     */
    static int nextID() {
        return nextID++;
    }    

    static ImageDescriptor create(ScreenSpi screen) {
        Rectangle d = screen.getDisplayBoundsInFace();
        ImageDescriptor descriptor =
            new ImageDescriptor(screen.getFaceImage(), d.x, d.y, d.width,
                    d.height);
        map.put(nextID(), descriptor);
        return descriptor;
    }

    ScreenState getScreenState() {
        return screen.getScreenState();
    }

    void setScreenId(int id) {
        screen.setScreenId(id);
    }
    
}
