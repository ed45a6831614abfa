/*
 * Shows a password as echo characters while the document keeps the real text: updateUI installs
 * EchoUI, whose create method gives each text element an EchoView. That view draws every run of
 * characters as the same count of '*' characters. It also maps caret positions to pixels and back
 * using only the echo character's width and the font height. Selection, copying and getText
 * therefore still work on the typed text.
 */
package com.sun.kvem.midp;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainView;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * The text area TextEditor uses for password fields: it keeps and returns the
 * typed text, but shows an echo character in place of each character.
 */
public class PasswordArea extends JTextArea {

    private static final char ECHO_CHAR = '*';

    /**
     * Puts EchoUI in place of the look and feel's text area UI, so a change of look and feel keeps
     * the echo view.
     */
    public void updateUI() {
        setUI(new EchoUI());
    }

    private static class EchoUI extends BasicTextAreaUI {
        public View create(Element elem) {
            return new EchoView(elem);
        }
    }

    /**
     * Lays out and draws every character as the echo character, so the caret
     * and the selection stand where the echo characters are.
     */
    private static class EchoView extends PlainView {

        EchoView(Element elem) {
            super(elem);
        }

        private FontMetrics metrics() {
            Container c = getContainer();
            return c.getFontMetrics(c.getFont());
        }

        /**
         * Draws p1 - p0 echo characters at x and returns where the next run starts; for example, 5
         * characters with a 7-pixel '*' return x + 35, the x the PlainView drawing loop continues
         * from.
         */
        private float echo(Graphics2D g, float x, float y, int p0, int p1) {
            char[] echo = new char[p1 - p0];
            Arrays.fill(echo, ECHO_CHAR);
            g.drawString(new String(echo), x, y);
            return x + metrics().charWidth(ECHO_CHAR) * echo.length;
        }

        protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1)
                throws BadLocationException {
            g.setColor(getContainer().getForeground());
            return echo(g, x, y, p0, p1);
        }

        protected float drawSelectedText(Graphics2D g, float x, float y, int p0, int p1)
                throws BadLocationException {
            g.setColor(((JTextComponent) getContainer()).getSelectedTextColor());
            return echo(g, x, y, p0, p1);
        }

        /**
         * The column inside the line times the echo width gives x, and the line index times the
         * font height gives y. For example, pos 12 on a line starting at offset 10, with a 7-pixel
         * '*', gives alloc.x + 14. The caret rectangle is 1 pixel wide.
         */
        public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
            Rectangle alloc = a.getBounds();
            Element map = getElement();
            int line = map.getElementIndex(pos);
            FontMetrics fm = metrics();
            int x = alloc.x + (pos - map.getElement(line).getStartOffset()) * fm.charWidth(ECHO_CHAR);
            return new Rectangle(x, alloc.y + line * fm.getHeight(), 1, fm.getHeight());
        }

        /**
         * Inverse of modelToView: the line index is clamped to the existing lines, and the column
         * is rounded to the nearest character boundary. The result is kept between the line's
         * start and end - 1, so a click past the text lands before the line's end.
         */
        public int viewToModel(float fx, float fy, Shape a, Position.Bias[] bias) {
            bias[0] = Position.Bias.Forward;
            Rectangle alloc = a.getBounds();
            Element map = getElement();
            FontMetrics fm = metrics();
            int line = Math.max(0, Math.min(map.getElementCount() - 1,
                                            (int) (fy - alloc.y) / fm.getHeight()));
            Element e = map.getElement(line);
            int pos = e.getStartOffset()
                + Math.round((fx - alloc.x) / fm.charWidth(ECHO_CHAR));
            return Math.max(e.getStartOffset(), Math.min(e.getEndOffset() - 1, pos));
        }

        /**
         * The width is the longest line's offset span, which counts its closing newline, times the
         * echo width. The height is left to PlainView.
         */
        public float getPreferredSpan(int axis) {
            if (axis != View.X_AXIS) {
                return super.getPreferredSpan(axis);
            }
            Element map = getElement();
            int longest = 0;
            for (int i = 0; i < map.getElementCount(); i++) {
                Element e = map.getElement(i);
                longest = Math.max(longest, e.getEndOffset() - e.getStartOffset());
            }
            return longest * metrics().charWidth(ECHO_CHAR);
        }
    }
}
