/*
 * Declares the metrics and drawing calls an emulated font must offer, with switchable underlining.
 */
package com.sun.kvem;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Font metrics and drawing operations of an emulated font.
 */
public interface EMFont  {
    public void setUnderlineStyle(boolean on, int height, int offset);
    public void setUnderlineStyle(boolean on);
    public int getHeight();
    public int getAscent();
    public int getDescent();
    public int getLeading();
    public int stringWidth(String s);
    public int charsWidth(char[] data, int offset, int len);
    public int charWidth(char a);
    /**
     * In EMSystemFont, the returned rectangle covers the text box plus any underline.
     */
    public Rectangle drawString(Graphics g, String data, int x, int y);
    public Rectangle drawChars(Graphics g, char[] data, int offset, int len,
                          int x, int y);
}
