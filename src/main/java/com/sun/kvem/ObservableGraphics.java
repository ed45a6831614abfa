/*
 * Wraps a Graphics2D so that each drawing call first draws through the wrapped object and then
 * reports the bounding box it touched to a list of observers. The box is computed from the call's
 * arguments and widened by the stroke for outlines. It is then cut to the current clip, mapped
 * from the current user space back into the user space the first wrapper started with, and rounded
 * outward to whole pixels. State setters, transforms and queries only forward. Copies made by
 * create() share the observer list and the root inverse, so drawing through any copy is reported
 * in one coordinate system.
 */
package com.sun.kvem;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Graphics2D that passes every call on to the graphics it wraps and, after each drawing call,
 * tells its observers which area was drawn. The area is given in the coordinates of the graphics
 * first wrapped, also for graphics made from this one by create(), which share the observers.
 */
public class ObservableGraphics extends Graphics2D {

    /** Told of every area drawn through an observable graphics. */
    public interface Observer {
        /**
         * Coordinates are in the user space of the graphics first wrapped, rounded outward to
         * integers; g is the graphics the drawing went through, which may be a copy made by
         * create().
         */
        void update(ObservableGraphics g, int x, int y, int width, int height);
    }

    /**
     * All drawing and all state go to this object; the wrapper keeps no drawing state of its own.
     */
    private final Graphics2D g;
    /**
     * Shared by this graphics and every copy made by create(), and guarded by synchronizing on the
     * list itself.
     */
    private final List observers;
    /** Maps device space back to the user space of the graphics first wrapped. */
    private final AffineTransform rootInverse;

    /**
     * The inverse is taken from the transform in effect now, so later transforms on this graphics
     * or its copies show up as offsets in the reports.
     */
    public ObservableGraphics(Graphics2D g) {
        this(g, new ArrayList(), inverse(g.getTransform()));
    }

    private ObservableGraphics(Graphics2D g, List observers, AffineTransform rootInverse) {
        this.g = g;
        this.observers = observers;
        this.rootInverse = rootInverse;
    }

    /**
     * A transform that cannot be inverted, such as a zero scale, falls back to the identity, and
     * reports then come out in device space.
     */
    private static AffineTransform inverse(AffineTransform t) {
        try {
            return t.createInverse();
        } catch (NoninvertibleTransformException e) {
            return new AffineTransform();
        }
    }

    public void addObserver(Observer observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    /** Reports the area, given in this graphics' user space and cut to its clip. */
    private void changed(Rectangle2D area) {
        // getClipBounds is in the current user space, like the area, so the two are intersected
        // before any mapping.
        Rectangle clip = g.getClipBounds();
        if (clip != null) {
            area = area.createIntersection(clip);
        }
        // Areas left with zero or negative width or height, such as a fully clipped shape, are not
        // reported.
        if (area.isEmpty()) {
            return;
        }
        // rootInverse applied after the current transform maps current user space into root user
        // space. With an identity root followed by translate(10, 20), fillRect(0, 0, 5, 5) is
        // reported as 10, 20, 5, 5.
        AffineTransform t = new AffineTransform(rootInverse);
        t.concatenate(g.getTransform());
        // getBounds rounds outward, so a fractional edge, such as half of a stroke width, still
        // covers the pixels it touches.
        Rectangle r = t.createTransformedShape(area).getBounds();
        Observer[] all;
        synchronized (observers) {
            // Observers are copied while the lock is held and called after it is released, so an
            // observer can add observers during update without changing the current round.
            all = (Observer[]) observers.toArray(new Observer[observers.size()]);
        }
        for (int i = 0; i < all.length; i++) {
            all[i].update(this, r.x, r.y, r.width, r.height);
        }
    }

    private void changed(double x, double y, double w, double h) {
        changed(new Rectangle2D.Double(x, y, w, h));
    }

    /** Reports the area that outlining the shape with the current stroke covers. */
    private void stroked(Shape s) {
        // The stroke widens the outline: a BasicStroke of width 4 adds about 2 units on every side
        // of a line's bounds.
        changed(g.getStroke().createStrokedShape(s).getBounds2D());
    }

    private void filled(Shape s) {
        changed(s.getBounds2D());
    }

    private void image(Image img, double x, double y) {
        if (img != null) {
            // getWidth(null) and getHeight(null) return -1 while the size is still unknown;
            // clamping to 0 gives an empty area, which changed drops.
            changed(x, y, Math.max(0, img.getWidth(null)), Math.max(0, img.getHeight(null)));
        }
    }

    /**
     * Point lists are turned into a Polygon of the first n points; outlines are widened by the
     * stroke and fills are not.
     */
    private void polygon(int[] xs, int[] ys, int n, boolean fill) {
        Polygon p = new Polygon(xs, ys, n);
        if (fill) {
            filled(p);
        } else {
            stroked(p);
        }
    }

    // Graphics

    public Graphics create() {
        // The copy wraps a copy of the wrapped graphics but keeps the same observer list and root
        // inverse, so its reports use the same coordinates as this graphics.
        return new ObservableGraphics((Graphics2D) g.create(), observers, rootInverse);
    }

    public void translate(int x, int y) {
        g.translate(x, y);
    }

    public Color getColor() {
        return g.getColor();
    }

    public void setColor(Color c) {
        g.setColor(c);
    }

    public void setPaintMode() {
        g.setPaintMode();
    }

    public void setXORMode(Color c) {
        g.setXORMode(c);
    }

    public Font getFont() {
        return g.getFont();
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    public FontMetrics getFontMetrics(Font f) {
        return g.getFontMetrics(f);
    }

    public Rectangle getClipBounds() {
        return g.getClipBounds();
    }

    public void clipRect(int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public Shape getClip() {
        return g.getClip();
    }

    public void setClip(Shape clip) {
        g.setClip(clip);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        g.copyArea(x, y, width, height, dx, dy);
        // Only the destination rectangle, shifted by dx and dy, is reported, since the source area
        // is left as it was.
        changed(x + dx, y + dy, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
        stroked(new Line2D.Float(x1, y1, x2, y2));
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
        changed(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
        stroked(new Rectangle(x, y, width, height));
    }

    public void clearRect(int x, int y, int width, int height) {
        g.clearRect(x, y, width, height);
        changed(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        stroked(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        // The whole rectangle is reported, including the rounded-off corners.
        changed(x, y, width, height);
    }

    public void drawOval(int x, int y, int width, int height) {
        g.drawOval(x, y, width, height);
        // The oval's outline is reported through its bounding rectangle, which holds the whole
        // oval once the stroke is applied.
        stroked(new Rectangle(x, y, width, height));
    }

    public void fillOval(int x, int y, int width, int height) {
        g.fillOval(x, y, width, height);
        changed(x, y, width, height);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
        // OPEN matches drawArc, which draws only the curve; fillArc below uses PIE, which covers
        // the wedge out to the centre.
        stroked(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
        filled(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        g.drawPolyline(xPoints, yPoints, nPoints);
        polygon(xPoints, yPoints, nPoints, false);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        g.drawPolygon(xPoints, yPoints, nPoints);
        polygon(xPoints, yPoints, nPoints, false);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        g.fillPolygon(xPoints, yPoints, nPoints);
        polygon(xPoints, yPoints, nPoints, true);
    }

    public void drawString(String str, int x, int y) {
        // Passes the call on to the float version, which does the reporting, so each string is
        // reported once.
        drawString(str, (float) x, (float) y);
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float) x, (float) y);
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        // The area is reported even when done is false and the image is still loading.
        boolean done = g.drawImage(img, x, y, observer);
        image(img, x, y);
        return done;
    }

    public boolean drawImage(Image img, int x, int y, int width, int height,
                             ImageObserver observer) {
        boolean done = g.drawImage(img, x, y, width, height, observer);
        // Scaled draws report the destination rectangle as given.
        changed(x, y, width, height);
        return done;
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        boolean done = g.drawImage(img, x, y, bgcolor, observer);
        image(img, x, y);
        return done;
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
                             ImageObserver observer) {
        boolean done = g.drawImage(img, x, y, width, height, bgcolor, observer);
        changed(x, y, width, height);
        return done;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        boolean done = g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
        // Destination corners may come in either order: dx1 = 50 and dx2 = 10 report x 10 with
        // width 40.
        changed(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
        return done;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2, Color bgcolor,
                             ImageObserver observer) {
        boolean done = g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor,
                                   observer);
        changed(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
        return done;
    }

    public void dispose() {
        // Observers stay on the shared list, so disposing one copy does not stop reports from the
        // others.
        g.dispose();
    }

    // Graphics2D

    public void draw(Shape s) {
        g.draw(s);
        stroked(s);
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        boolean done = g.drawImage(img, xform, obs);
        if (img != null) {
            // The image rectangle at its own size is mapped through xform before its bounds are
            // taken, so a rotated image reports its rotated box.
            filled(xform.createTransformedShape(new Rectangle(0, 0,
                    Math.max(0, img.getWidth(null)), Math.max(0, img.getHeight(null)))));
        }
        return done;
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        g.drawImage(img, op, x, y);
        // With no op, the image covers its own size at x, y; otherwise the op's output bounds are
        // used, which may be offset or larger.
        Rectangle2D r = op == null ? new Rectangle(0, 0, img.getWidth(), img.getHeight())
                                   : op.getBounds2D(img);
        changed(x + r.getX(), y + r.getY(), r.getWidth(), r.getHeight());
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        g.drawRenderedImage(img, xform);
        // The image's own bounds, starting at its minimum x and y, are mapped through xform.
        filled(xform.createTransformedShape(new Rectangle(img.getMinX(), img.getMinY(),
                img.getWidth(), img.getHeight())));
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        g.drawRenderableImage(img, xform);
        filled(xform.createTransformedShape(new Rectangle2D.Float(img.getMinX(), img.getMinY(),
                img.getWidth(), img.getHeight())));
    }

    public void drawString(String str, float x, float y) {
        g.drawString(str, x, y);
        // String bounds are relative to the baseline, so r.getY() is negative: with an ascent of
        // about 12, the area starts about 12 units above y.
        Rectangle2D r = g.getFontMetrics().getStringBounds(str, g);
        changed(x + r.getX(), y + r.getY(), r.getWidth(), r.getHeight());
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        int begin = iterator.getBeginIndex();
        int end = iterator.getEndIndex();
        g.drawString(iterator, x, y);
        // TextLayout refuses empty text, so an empty iterator is drawn without being measured or
        // reported.
        if (begin < end) {
            Rectangle2D r = new TextLayout(iterator, g.getFontRenderContext()).getBounds();
            changed(x + r.getX(), y + r.getY(), r.getWidth(), r.getHeight());
        }
    }

    public void drawGlyphVector(GlyphVector gv, float x, float y) {
        g.drawGlyphVector(gv, x, y);
        // Visual bounds are relative to the glyph vector's origin, which is placed at x, y.
        Rectangle2D r = gv.getVisualBounds();
        changed(x + r.getX(), y + r.getY(), r.getWidth(), r.getHeight());
    }

    public void fill(Shape s) {
        g.fill(s);
        // Fills report the shape's own bounds, without any widening by the stroke.
        filled(s);
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        // This is only a test, so nothing is drawn or reported.
        return g.hit(rect, s, onStroke);
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return g.getDeviceConfiguration();
    }

    public void setComposite(Composite comp) {
        g.setComposite(comp);
    }

    public void setPaint(Paint paint) {
        g.setPaint(paint);
    }

    public void setStroke(Stroke s) {
        g.setStroke(s);
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        g.setRenderingHint(hintKey, hintValue);
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return g.getRenderingHint(hintKey);
    }

    public void setRenderingHints(Map hints) {
        g.setRenderingHints(hints);
    }

    public void addRenderingHints(Map hints) {
        g.addRenderingHints(hints);
    }

    public RenderingHints getRenderingHints() {
        return g.getRenderingHints();
    }

    /**
     * Transform calls only forward, but changed reads the transform at each draw, so they change
     * where later drawing is reported.
     */
    public void translate(double tx, double ty) {
        g.translate(tx, ty);
    }

    public void rotate(double theta) {
        g.rotate(theta);
    }

    public void rotate(double theta, double x, double y) {
        g.rotate(theta, x, y);
    }

    public void scale(double sx, double sy) {
        g.scale(sx, sy);
    }

    public void shear(double shx, double shy) {
        g.shear(shx, shy);
    }

    public void transform(AffineTransform tx) {
        g.transform(tx);
    }

    public void setTransform(AffineTransform tx) {
        g.setTransform(tx);
    }

    public AffineTransform getTransform() {
        return g.getTransform();
    }

    public Paint getPaint() {
        return g.getPaint();
    }

    public Composite getComposite() {
        return g.getComposite();
    }

    public void setBackground(Color color) {
        g.setBackground(color);
    }

    public Color getBackground() {
        return g.getBackground();
    }

    public Stroke getStroke() {
        return g.getStroke();
    }

    public void clip(Shape s) {
        // Narrows the clip on the wrapped graphics, and changed intersects later areas with it.
        g.clip(s);
    }

    public FontRenderContext getFontRenderContext() {
        return g.getFontRenderContext();
    }
}
