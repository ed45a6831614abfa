/*
 * Implements EMFont on top of an AWT Font. Every metric comes from the FontMetrics that the given
 * component reports for that font when the object is constructed. The y position passed to each
 * draw call is the top of the text box; adding the ascent turns it into the baseline for the
 * Graphics text call. When underlining is on, a filled rectangle is added below the text and
 * joined into the returned bounds.
 */
package com.sun.kvem;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class EMSystemFont implements EMFont {
    private Font font;
    private FontMetrics fontMetrics;
    private int underlineHeight;
    private int underlineOffset;
    private boolean underlineOn = false;

    public EMSystemFont(String fontName, JComponent component) {
        this(Font.decode(fontName), component);
    }

    public EMSystemFont(Font font, JComponent component) {
        this.font = font;
        // The metrics are fixed here, so later changes to the component's font rendering are not
        // reflected.
        fontMetrics = component.getFontMetrics(font);
    }

    /**
     * Turns underline drawing on and off.
     */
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

    public int stringWidth(String parm) {
        return fontMetrics.stringWidth(parm);
    }

    public int charsWidth(char parm[], int offset, int length) {
        return fontMetrics.charsWidth(parm, offset, length);
    }

    public int charWidth(char parm) {
        return fontMetrics.charWidth(parm);
    }

    public Rectangle drawString(Graphics g, String parm, int x, int y) {
	int width = stringWidth(parm);
	g.setFont(font);
	g.drawString(parm, x, y+fontMetrics.getAscent());

	// Take x=5, y=10, width 40, height 15, ascent 12, underline offset 5 and underline height 1.
	// The underline then covers y 27 to 28, and the union grows the box from (5,10,40,15) to
	// (5,10,40,18).
	Rectangle rv = new Rectangle(x, y, width, getHeight());
	if (underlineOn) {
	    g.fillRect(x, y + fontMetrics.getAscent() + underlineOffset, width, underlineHeight);
	    rv = rv.union(new Rectangle(x, y + getAscent() + underlineOffset,
		width, underlineHeight));
	}
	return rv;
    }

    public Rectangle drawChars(Graphics g, char parm[], int offset, int length, int x, int y) {
	int width = charsWidth(parm, offset, length);
	g.setFont(font);
	g.drawChars(parm, offset, length, x, y+fontMetrics.getAscent());

	Rectangle rv = new Rectangle(x, y, width, getHeight());
	if (underlineOn) {
	    g.fillRect(x, y + fontMetrics.getAscent() + underlineOffset, width, underlineHeight);
	    rv = rv.union(new Rectangle(x, y + getAscent() + underlineOffset,
		width, underlineHeight));
	}
	return rv;
    }

    public Font getAwtFont() {
	return font;
    }

    public String toString() {
	return getClass().getName() +"[font=" + font + "]";
    }
}
