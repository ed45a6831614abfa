/*
 * Renders text from a single bitmap strip that is described by properties. There are 257 column
 * boundaries that split the strip into glyphs for chars 0 to 255, plus a fixed height, ascent,
 * descent and leading. The constructor loads the strip image and the boundaries, and width queries
 * subtract adjacent boundaries. drawString hands the text to the inner Renderer. On first use the
 * Renderer copies the strip into a two-index raster, then blits one column slice per char,
 * recolored to the Graphics' current color. Coordinates are the top-left of the text cell, and an
 * optional underline is filled below the ascent and merged into the returned bounds.
 */
package com.sun.kvem;

import com.sun.kvem.environment.DevicePropertyManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Draws text from one font image strip in which glyph c occupies columns fontCoords[c] up to
 * fontCoords[c+1]. Only chars 0 to 255 have entries; any higher char is measured and drawn as '?'.
 */
public class EMBitmapFont implements EMFont {
    private Image fontImage;
    /**
     * Column boundaries: glyph c spans from fontCoords[c] inclusive to fontCoords[c+1] exclusive,
     * and fontCoords[256] is the full strip width the renderer uses.
     */
    private int[] fontCoords;
    private int fontHeight;
    private int fontAscent;
    private int fontDescent;
    private int fontLeading;
    private Renderer renderer = new Renderer();

    private int underlineHeight;
    private int underlineOffset;
    /**
     * Underline state is shared by both setUnderlineStyle overloads; the one-argument form keeps
     * the previous height and offset, which are zero until first set.
     */
    private boolean underlineOn = false;

    public static final String FONT_IMAGE = "font_image";
    public static final String FONT_ASCII_PREFIX = "ascii_x-";
    public static final String FONT_HEIGHT = "font_height";
    public static final String FONT_ASCENT = "font_ascent";
    public static final String FONT_DESCENT = "font_descent";
    public static final String FONT_LEADING = "font_leading";

    public EMBitmapFont(Properties fontProperties, JComponent component) {
        URL imageUrl = DevicePropertyManager.getResource(fontProperties,
                fontProperties.getProperty(FONT_IMAGE));
        // prepareImage only starts loading the strip; the wait for it to finish happens in
        // Renderer.init on the first draw.
        fontImage = component.getToolkit().getImage(imageUrl);
        component.prepareImage(fontImage, null);

        // There are 257 entries so that glyph 255 has an end boundary; keys run from ascii_x-0 to
        // ascii_x-256, and a missing or non-numeric value makes parseInt throw, which fails
        // construction.
        fontCoords = new int[256 + 1];
        for (int i = 0; i < fontCoords.length; i++) {
            fontCoords[i] = Integer.parseInt(
                    fontProperties.getProperty(FONT_ASCII_PREFIX.concat("" + (i))));
        }
        fontHeight = Integer.parseInt(fontProperties.getProperty(FONT_HEIGHT));
        fontAscent = Integer.parseInt(fontProperties.getProperty(FONT_ASCENT));
        fontDescent = Integer.parseInt(fontProperties.getProperty(FONT_DESCENT));
        fontLeading = Integer.parseInt(fontProperties.getProperty(FONT_LEADING));
    }

    public void setUnderlineStyle(boolean on, int height, int offset) {
        underlineHeight = height;
        underlineOffset = offset;
        underlineOn = on;
    }

    public void setUnderlineStyle(boolean on) {
        underlineOn = on;
    }

    public int getHeight() {
        return fontHeight;
    }

    public int stringWidth(String str) {
        if (str == null) return 0;
        char[] chars = str.toCharArray();
        return charsWidth(chars, 0, chars.length);
    }

    public int charsWidth(char[] data, int offset, int length) {
        if (data.length == 0) {
            return 0;
        }
        int width = 0;
        // Sums per-char widths for length chars starting at offset; if the array is non-empty and
        // the range runs past its end, this throws ArrayIndexOutOfBoundsException.
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(data[i]);
        }
        return width;
    }

    public int charWidth(char ch) {
        // char is unsigned, so only values above 255 need remapping; e.g. with fontCoords[65]=300
        // and fontCoords[66]=307, 'A' is 7 pixels wide.
        ch = ch > 255 ? '?' : ch;
        return fontCoords[ch + 1] - fontCoords[ch];
    }

    public int getAscent() {
        return fontAscent;
    }

    public int getDescent() {
        return fontDescent;
    }

    public int getLeading() {
        return fontLeading;
    }

    /**
     * Draws a string at a given location.
     * @return the bounding rectangle of the region changed by the paint
     */
    public Rectangle drawString(Graphics graphics, String str, int x, int y) {
        // Width is measured up front because the underline spans the whole string; y is the top of
        // the cell, so the underline sits underlineOffset below the baseline at y + ascent.
        int width = stringWidth(str);
        Color orig = graphics.getColor();
        Rectangle bounds = new Rectangle();
        // Passes the Graphics' current color so the glyphs are tinted to match it; render
        // overwrites bounds with the glyph area.
        renderer.render(graphics, str, x, y, orig, bounds);
        if (underlineOn) {
            graphics.fillRect(x, y + getAscent() + underlineOffset, width, underlineHeight);
            bounds = bounds.union(new Rectangle(x, y + getAscent() + underlineOffset, width,
                    underlineHeight));
        }
        return bounds;
    }

    public Rectangle drawChars(Graphics graphics, char[] data, int offset, int length, int x, int y) {
        // Copies the range into a String so both draw paths share the same rendering and underline
        // logic.
        return drawString(graphics, new String(data, offset, length), x, y);
    }

    private class Renderer {
        /**
         * Shared by all draws: the indexed copy of the strip, plus the last color and the image
         * built for it, so repeated draws in one color reuse that image.
         */
        private WritableRaster raster;
        private Image lastImage;
        private Color lastColor;
        /**
         * Palette buffer for the recolored image; render writes the drawing color into its first
         * three bytes before it builds each new color model.
         */
        byte[] buf = {0, 0x00, 0x00, (byte) 0xff, 0x00, 0x00, 0x00, (byte) 0x00};

        private void init() {
            byte[] colors = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff};
            IndexColorModel colorModel = new IndexColorModel(1, 2, colors, 0, false);
            // Built lazily and only once, after waiting for the font image to finish loading, so
            // every later draw uses the complete strip.
            new ImageIcon(fontImage);
            // Filling white, drawing the strip on top and storing the result in a 1-bit indexed
            // image reduces each strip pixel to one of the two palette indices, which the
            // recolored models later map.
            BufferedImage img = new BufferedImage(fontCoords[256], fontHeight,
                    BufferedImage.TYPE_BYTE_INDEXED, colorModel);
            Graphics g = img.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, fontCoords[256], fontHeight);
            g.drawImage(fontImage, 0, 0, null);
            g.dispose();
            raster = img.getRaster();
        }

        /**
         * Synchronized because the raster, the cached image and buf are shared by every call on
         * this font.
         */
        synchronized void render(Graphics graphics, String str, int x, int y, Color color,
                                 Rectangle bounds) {
            if (str == null) return;
            if (raster == null) init();
            Image img = lastImage;
            // The new image wraps the same raster with a new color model, so only the palette
            // changes; a color equal to the last one reuses lastImage.
            if (!color.equals(lastColor)) {
                buf[0] = (byte) color.getRed();
                buf[1] = (byte) color.getGreen();
                buf[2] = (byte) color.getBlue();
                IndexColorModel cm = new IndexColorModel(1, 2, buf, 0, true);
                img = new BufferedImage(cm, raster, false, null);
                lastImage = img;
                lastColor = color;
            }
            int p = 0;
            // Draws each char by copying its column slice at full font height to x + p; p
            // accumulates widths, so for widths 7 and 5 the second glyph starts at x + 7 and the
            // final p is 12.
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i) > 255 ? '?' : str.charAt(i);
                int w = fontCoords[c + 1] - fontCoords[c];
                graphics.drawImage(img, x + p, y, x + p + w, y + fontHeight,
                        fontCoords[c], 0, fontCoords[c + 1], fontHeight, null);
                p += w;
            }
            // The bounds cover the advanced width p and fontHeight, starting from the top-left
            // corner (x, y).
            if (bounds != null) {
                bounds.setBounds(x, y, p, fontHeight);
            }
        }
    }
}
