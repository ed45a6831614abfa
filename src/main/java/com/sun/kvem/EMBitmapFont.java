package com.sun.kvem;

import com.sun.kvem.environment.DevicePropertyManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.net.URL;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * Implementation of an EMFont using a bitmap font. That is, the fonts font_image 
 * property is used as a masking image to paint the glyphs in various colors.
 */
public class EMBitmapFont implements EMFont {

    //image of the font (used as a mask to draw text)
    private Image fontImage;
    //x-coordinates of the characters in the font bitmap
    private int[] fontCoords;
    /**
     * All metrics come from required properties. A missing key makes parseInt fail in the
     * constructor.
     */
    private int fontHeight;
    private int fontAscent;
    private int fontDescent;
    private int fontLeading;
    //used to create colored font like behavior
    private Renderer renderer = new Renderer();
    // for underlining
    private int underlineHeight;
    private int underlineOffset;
    private boolean underlineOn = false;

    public EMBitmapFont(Properties props, JComponent component) {
        URL url = DevicePropertyManager.getResource(props, props.getProperty(Device.FONT_IMAGE));
        fontImage = component.getToolkit().getImage(url);
        component.prepareImage(fontImage, null);
        MediaTracker tracker = new MediaTracker(component);
        tracker.addImage(fontImage, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // There are 257 entries: entry i is the start x of character i, and entry i+1 is its end,
        // for i from 0 to 255. Entry 256 is therefore the full image width. All must be present.
        fontCoords = new int[257];
        for (int i = 0; i < 257; i++) {
            String key = Device.FONT_ASCII_PREFIX + i;
            fontCoords[i] = Integer.parseInt(props.getProperty(key));
        }

        fontHeight = Integer.parseInt(props.getProperty(Device.FONT_HEIGHT));
        fontAscent = Integer.parseInt(props.getProperty(Device.FONT_ASCENT));
        fontDescent =
                Integer.parseInt(props.getProperty(Device.FONT_DESCENT));
        fontLeading =
                Integer.parseInt(props.getProperty(Device.FONT_LEADING));

    }

    /**
     * Sets the underline characteristics for drawn text. These should be 
     * called before any <b>draw</b> calls.
     * @param onOff - <code>true</code> means underline on.
     **/
    public void setUnderlineStyle(boolean onOff, int underlineHeight, int underlineOffset) {
        // The height and offset persist until this three-argument form is called again.
        this.underlineHeight = underlineHeight;
        this.underlineOffset = underlineOffset;
        this.underlineOn = onOff;
    }
    
    /**
     * Sets the underline characteristics for drawn text. These should be 
     * called before any <b>draw</b> calls.
     * @param onOff - <code>true</code> means underline on.
     **/
    public void setUnderlineStyle(boolean onOff) {
        // Keeps the earlier height and offset; these are 0 if never set.
        this.underlineOn = onOff;
    }
    
    /**
     * Get the font's height
     * @return the font's height 
     */
    public int getHeight() {
        return fontHeight;
    }

    /**
     * Get the width of a string
     * @param text a String whose width is requested 
     * @return the width of a string 
     */
    public int stringWidth(String text) {
        // A null string has width 0 instead of throwing.
        if (text == null) {
            return 0;
        }

        char[] textChars = text.toCharArray();
        int result = charsWidth(textChars, 0, textChars.length);

        return result;
    }

    /**
     * Get the rendered width of an array of characters
     * @param text  the characters to be rendered
     * @param offset the offset in the text to start rendering
     * @param length the number of characters to be rendered
     * @return the rendered width of an array of characters 
     */
    public int charsWidth(char[] text, int offset, int length) {
        // A null array throws NullPointerException here.
        if (text.length == 0) {
            return 0;
        }

        int width = 0;

        // The range is clamped to the array, so a negative offset or an overlong length sums only
        // the valid characters.
        int last = Math.min(offset + length, text.length);
        for (int c = Math.max(offset, 0); c < last; ++c) {
            // Width is the end minus the start. For example, coords 100 and 107 give 7 pixels.
            int charWidth = charWidth(text[c]);
            width += charWidth;
        }

        return width;
    }

    /**
     * Get the rendered width of a character
     * @param ch the character whose width is requested 
     * @return the rendered width of a character 
     */
    public int charWidth(char ch) {
        // Only characters 0 to 255 have glyphs; any other is measured, and drawn, as '?'.
        ch = ch > 255 ? '?' : ch;
        return fontCoords[ch + 1] - fontCoords[ch];
    }

    /**
     * Get the distance from the origin to the font's baseline
     * @return the distance from the origin to the font's baseline
     */
    public int getAscent() {
        return fontAscent;
    }

    /**
     * Get the descent of the font
     * @return the descent of the font
     */
    public int getDescent() {
        return fontDescent;
    }

    /**
     * Get the leading of the font
     * @return the leading of the font
     */
    public int getLeading() {
        return fontLeading;
    }

    /**
     * Draws the string in the specified <code>Graphics</code>
     * context using the specified <code>Color</code>.
     * @param graphics the graphics context
     * @param str the String to be drawn
     * @param x,&nbsp;y the coordinates where the String
     *          should be drawn
     */
    public Rectangle drawString(Graphics graphics, String str,
            int x, int y) {
        int width = 0;
        int len = stringWidth(str);
        Color color = graphics.getColor();
        Rectangle canvasDirty = new Rectangle();
        // The renderer sets canvasDirty to the text's box.
        renderer.render(graphics, str, x, y, color, canvasDirty);
        if (underlineOn) {
            width = len;
            //adjust underline
            int ul = getAscent() + underlineOffset + underlineHeight;
            // The underline starts underlineOffset below the baseline (y + ascent) and spans the
            // string width.
            graphics.fillRect(x, y + getAscent() + underlineOffset, width, underlineHeight);
            Rectangle r1 = new Rectangle(x, y + getAscent() + underlineOffset, width, underlineHeight);
            // The dirty area grows to cover the underline as well as the glyphs.
            canvasDirty = canvasDirty.union(r1);            
        }
        return canvasDirty;
    }

    /**
     * Draws the character in the specified <code>Graphics</code>
     * context using the specified <code>Color</code>.
     * @param graphics the graphics context
     * @param data the array of character data used for the draw
     * @param offset - the starting offset of the data
     * @param length - the number of characters to be drawn
     * @param x,&nbsp;y the coordinates where the <code>data</code>
     *          should be drawn
     * @exception NullPointerException  if <code>data</code> is
     *             <code>null</code>.
     */
    public Rectangle drawChars(Graphics graphics, char[] data,
            int offset, int length, int x, int y) {
        // The String constructor throws on an offset or length outside data.
        return drawString(graphics, new String(data, offset, length), x, y);
    }

    /**
     * An internal class used to paint colored font text.
     */
    private class Renderer {

        private WritableRaster raster;
        private Image lastImage;
        private Color lastColor;
        /**
         * Two 4-byte RGBA palette entries: entry 0 takes the text color and is fully opaque, and
         * entry 1 is fully transparent.
         */
        byte[] buffer = {0x00, 0x00, 0x00, (byte)0xff, 0x00, 0x00, 0x00, 0x00};

        private void init() {
            // The 1-bit mask palette has index 0 as black and index 1 as white.
            byte[] map = {0x00, 0x00, 0x00, (byte)0xff, (byte)0xff, (byte)0xff};
            IndexColorModel icm = new IndexColorModel(1, 2, map, 0, false);
            BufferedImage bi =
                    new BufferedImage(fontCoords[256], fontHeight,
                    BufferedImage.TYPE_BYTE_INDEXED, icm);
            Graphics g = bi.getGraphics();
            g.setColor(Color.white);
            // The mask is first filled white (index 1), so only the dark glyph pixels drawn next
            // map to index 0.
            g.fillRect(0, 0, fontCoords[256], fontHeight);
            g.drawImage(fontImage, 0, 0, null);
            g.dispose();
            // The raster is kept and shared; each color reuses it with only a new palette.
            raster = bi.getRaster();
        }

        /**
         * Synchronized because buffer, lastImage and lastColor are shared by all callers.
         */
        synchronized void render(Graphics g, String text, int x, int y,
                Color color, Rectangle canvasDirty) {
            if (text == null) {
                return;
            }
            // The mask is built lazily on first draw; the constructor has already waited for the
            // font image to load.
            if (raster == null) {
                init();
            }
            Image buf = lastImage;
            // A new palette and image are built only when the color changes; otherwise the cached
            // image is reused.
            if (!color.equals(lastColor)) {
                buffer[0] = (byte)color.getRed();
                buffer[1] = (byte)color.getGreen();
                buffer[2] = (byte)color.getBlue();

                // hasAlpha is true, so the buffer is read as RGBA. This makes index 0 glyph pixels
                // draw in the color and index 1 background pixels transparent.
                IndexColorModel icm = new IndexColorModel(1, 2,
                        buffer, 0, true);
                buf = new BufferedImage(icm, raster, false, null);
                lastImage = buf;
                lastColor = color;
            }
            
            int len = 0;
            for (int c = 0; c < text.length(); ++c) {
                char ch = text.charAt(c) > 255 ? '?' : text.charAt(c);
                int charWidth = fontCoords[ch + 1] - fontCoords[ch];

                // Copies the character's column range from the mask, stretched to the same size,
                // so it is copied 1:1.
                g.drawImage(buf, x + len, y,
                        x + len + charWidth, y + fontHeight,
                        fontCoords[ch], 0,
                        fontCoords[ch + 1], fontHeight, null);

                len += charWidth;

            }
            if (canvasDirty != null) {
                // setBounds replaces any earlier contents with the box of this text only.
                canvasDirty.setBounds(x, y, len, fontHeight);
            }

        }
    }
}
