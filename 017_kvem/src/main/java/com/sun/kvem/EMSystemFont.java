/*
 * Adapts an AWT Font to the same font interface as the bitmap fonts, taking all metrics from the
 * FontMetrics the given component reports for it. Drawing uses the same top-left convention: the
 * caller's y is the top of the text cell, and ascent is added to reach the AWT baseline. Both draw
 * methods return the cell rectangle at full font height, widened by the underline rectangle when
 * underlining is on.
 */
package com.sun.kvem;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/*
 * This class keeps track of which font is being used
 * and what it should look like
 */
public class EMSystemFont implements EMFont {
    private Font font;
    private FontMetrics fontMetrics;

    private int underlineHeight;
    private int underlineOffset;
    private boolean underlineOn = false;

    public EMSystemFont(String name, JComponent component) {
        this(Font.decode(name), component);
    }

    public EMSystemFont(Font font, JComponent component) {
        this.font = font;
        // Metrics are fixed at construction from the component, so the component must be non-null
        // and the metrics do not follow later changes.
        fontMetrics = component.getFontMetrics(font);
    }

    public void setUnderlineStyle(boolean on, int height, int offset) {
        underlineHeight = height;
        underlineOffset = offset;
        underlineOn = on;
    }

    public void setUnderlineStyle(boolean on) {
        underlineOn = on;
    }

    public int getAscent() {
        return fontMetrics.getAscent();
    }

    public int getHeight() {
        return fontMetrics.getHeight();
    }

    public int getDescent() {
        return fontMetrics.getDescent();
    }

    public int getLeading() {
        return fontMetrics.getLeading();
    }

    public int stringWidth(String str) {
        return fontMetrics.stringWidth(str);
    }

    public int charsWidth(char[] data, int offset, int length) {
        return fontMetrics.charsWidth(data, offset, length);
    }

    public int charWidth(char ch) {
        return fontMetrics.charWidth(ch);
    }

    public Rectangle drawString(Graphics graphics, String str, int x, int y) {
        int width = stringWidth(str);
        // Sets the font on the caller's Graphics and leaves it set, so later drawing on that
        // Graphics also uses this font.
        graphics.setFont(font);
        graphics.drawString(str, x, y + fontMetrics.getAscent());
        // Bounds start at the caller's y, not at the baseline; e.g. at y 10 with ascent 12, text
        // is drawn on baseline 22 while the rectangle starts at 10.
        Rectangle bounds = new Rectangle(x, y, width, getHeight());
        if (underlineOn) {
            graphics.fillRect(x, y + fontMetrics.getAscent() + underlineOffset, width, underlineHeight);
            bounds = bounds.union(new Rectangle(x, y + getAscent() + underlineOffset, width,
                    underlineHeight));
        }
        return bounds;
    }

    public Rectangle drawChars(Graphics graphics, char[] data, int offset, int len, int x, int y) {
        int width = charsWidth(data, offset, len);
        graphics.setFont(font);
        // Mirrors drawString but measures and draws only the chars from offset for len chars.
        graphics.drawChars(data, offset, len, x, y + fontMetrics.getAscent());
        Rectangle bounds = new Rectangle(x, y, width, getHeight());
        if (underlineOn) {
            graphics.fillRect(x, y + fontMetrics.getAscent() + underlineOffset, width, underlineHeight);
            bounds = bounds.union(new Rectangle(x, y + getAscent() + underlineOffset, width,
                    underlineHeight));
        }
        return bounds;
    }

    public Font getAwtFont() {
        return font;
    }

    public String toString() {
        return getClass().getName() + "[font=" + font + "]";
    }
}
