/*
 * Represents one rectangular soft-key label on the device screen: paint fills the rectangle with
 * the background colour and draws the current text in the foreground colour, shifted by an offset.
 * Changing the text or the alignment recomputes that offset from the font's measured text width.
 * createSoftButtons builds every button from device properties named "softbutton.N", or
 * "external.softbutton.N" for the external screen. It counts the consecutive entries, records that
 * count back into the properties, then parses each entry into bounds, a font name and an
 * alignment.
 */
package com.sun.kvem;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

public class SoftButton {

    /**
     * When true, setText and paint print the button state to standard output.
     */
    private static boolean debug = false;

    private Rectangle bounds;
    private EMFont font;
    private String text;
    private Color fg;
    private Color bg;
    private int xoffset; // Position of text used for alignment

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int CENTER = 2;
    /**
     * Holds LEFT, RIGHT or CENTER; updateTextPosition treats any value other than LEFT or RIGHT as
     * CENTER.
     */
    private int alignment;

    /**
     * Text starts null, so the offset is 0 until setText runs; the colours stay null until their
     * setters are called.
     */
    public SoftButton(int x, int y, int w, int h, EMFont font, int alignment) {
        bounds = new Rectangle(x, y, w, h);
        this.font = font;
        setAlignment(alignment);
    }

    void setAlignment(int alignment) {
        this.alignment = alignment;
        updateTextPosition();
    }

    /**
     * Example with a width of 60 and a text width of 20: RIGHT gives 40 and CENTER gives 20. Text
     * wider than the bounds is clamped to 0, so it starts at the left edge.
     */
    private void updateTextPosition() {
        if (alignment == LEFT || text == null) {
            xoffset = 0;
        } else {
            int w = font.stringWidth(text);
            if (alignment == RIGHT) {
                xoffset = Math.max(0, bounds.width - w);
            } else { // Assume CENTER
                xoffset = Math.max(0, (bounds.width - w) / 2);
            }
        }
    }

    void setForeground(Color fg) {
        this.fg = fg;
    }

    void setBackground(Color bg) {
        this.bg = bg;
    }

    Color getForeground() {
        return fg;
    }

    Color getBackground() {
        return bg;
    }

    void paint(Graphics g) {
        // Paint mode makes the fill overwrite the pixels instead of XOR-ing them.
        g.setPaintMode();
        g.setColor(bg);
        // clipRect intersects the existing clip, so overlong text is cut at the button edge; the
        // narrowed clip stays on g after this method returns.
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        if (text != null && text.length() != 0) {
            g.setColor(fg);
            font.drawString(g, text, bounds.x + xoffset, bounds.y);
            if (debug) {
                System.out.println("Drew soft button\n  " + this
                        + "\n at (" + bounds.x + xoffset + "," + bounds.y + ")");
            }
        }
    }

    Rectangle getBounds() {
        // A copy is returned, so callers cannot move or resize the button through it.
        return new Rectangle(bounds);
    }

    void setText(String text) {
        // After the first setText, text is never null; paint draws nothing for the empty string.
        if (text == null) {
            text = "";
        }
        this.text = text;
        if (debug) {
            System.out.println("Set soft button text:\n  " + this);
        }
        updateTextPosition();
    }
    
    void setText(String defaultText, String maxText) {
        // The longer label is used only if it fits strictly inside the width. With a width of 60,
        // a 58-pixel maxText is chosen and a 60-pixel one falls back to defaultText.
        if (maxText != null && font.stringWidth(maxText) < bounds.width) {
            setText(maxText);
        } else {
            setText(defaultText);
        }
    }

    String getText() {
        return text;
    }

    public String toString() {
        return getClass().getName() + "["
                + "bounds=" + bounds
                + ", "
                + "text='" + text + "'"
                + ", "
                + "font=" + font
                + "]";
    }

    public static SoftButton[] createSoftButtons() {
        return createSoftButtons(true);
    }

    /**
     * The external screen (isMain false) reads its buttons from "external.softbutton.N".
     */
    public static SoftButton[] createSoftButtons(boolean isMain) {
        String prefix = isMain ? "" : "external.";
        // Walk through and count the number of soft buttons
        int i = 0;
        // Counting stops at the first missing index; with entries 0, 1 and 3 only two buttons are
        // made and entry 3 is ignored.
        while (Device.getProperty(prefix + "softbutton." + i) != null) {
            i++;
        }
        // Stores the count where other code can read it through Device properties.
        Device.getProperties().setProperty(prefix + "softbutton.count", String.valueOf(i));

        SoftButton[] ret = new SoftButton[i];

        for (i = 0; i < ret.length; i++) {
            String desc = Device.getProperty(prefix + "softbutton." + i);
            // Expected entry form is x,y,w,h[,font[,align]], with commas, colons, semicolons or
            // whitespace as separators.
            StringTokenizer st = new StringTokenizer(desc, ",:; \t\n");

            // Integer.decode accepts decimal, 0x hex and leading-0 octal. Fewer than four numbers
            // throws NoSuchElementException, and a malformed one throws NumberFormatException.
            int x = Integer.decode(st.nextToken()).intValue();
            int y = Integer.decode(st.nextToken()).intValue();
            int w = Integer.decode(st.nextToken()).intValue();
            int h = Integer.decode(st.nextToken()).intValue();
            String fontName = "softButton";
            int alignment = LEFT;
            if (st.hasMoreTokens()) {
                fontName = st.nextToken();
                if (st.hasMoreTokens()) {
                    String alignStr = st.nextToken();
                    // Any other alignment word leaves the button LEFT-aligned.
                    if (alignStr.equalsIgnoreCase("right")) {
                        alignment = RIGHT;
                    } else if (alignStr.equalsIgnoreCase("center")) {
                        alignment = CENTER;
                    }
                }
            }
            // The font name is resolved to an ID first, then to the font object.
            int fontID = FontManager.getInstance().getFontID(fontName);
            EMFont font = FontManager.getInstance().getFont(fontID);

            ret[i] = new SoftButton(x, y, w, h, font, alignment);
        }

        return ret;
    }
}
