/*
 * Owns one ARGB face image, the ObservableGraphics that draws into it and the color filter. It
 * forwards redraw, rotation and full-screen changes to every ScreenImpl registered with it.
 * Configuration must come first: create reads the values from setDimension, setIsColor,
 * setColorCount and setDithering, then allocates the image and graphics and builds the filter.
 * getFaceImage, getFilter and getGraphics return null before create. The touch settings and screen
 * id are plain values for callers.
 */
package com.sun.kvem;

import com.sun.jme.emulator.generic.colorfiltering.Filter;
import com.sun.jme.emulator.generic.colorfiltering.FilterFactory;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class ScreenGraphics implements ScreenImage{

    BufferedImage visibleFaceImage;

    Dimension dimension;
    private Filter filter;
    protected int colorCount;
    private boolean dithering;
    protected float gamma = 1f;
    private boolean isColor = true;
    private ObservableGraphics graphics;
    private int screenId;

    /**
     * Views fed by the forwarding methods, which reach them in registration order; removeScreen
     * drops a view matched by equals.
     */
    private Vector<ScreenImpl> screens = new Vector<ScreenImpl>();
    private boolean touch;
    private boolean eventOnMouseMove;



    public void setDimension(Dimension imageSize) {
        dimension = imageSize;
    }

    public void setIsColor(boolean isColor) {
        this.isColor = isColor;
    }

    public boolean isColor() {
        return isColor;
    }

    public void setColorCount(int colorCount) {
        this.colorCount = colorCount;
    }

    public void setDithering(boolean dithering) {
        this.dithering = dithering;
    }

    public void addScreen(ScreenImpl screen) {
        screens.add(screen);
    }

    public void removeScreen(ScreenImpl screen) {
        screens.remove(screen);
    }


    /**
     * The dirty rectangle is passed unchanged to each view.
     */
    public void update(int x, int y, int width, int height) {
        for (ScreenImpl screen : screens) {
            screen.updateFace(x, y, width, height);
        }
    }

    public void notifyScreenRotated(Orientation orientation) {
        for (ScreenImpl screen : screens) {
            screen.notifyScreenImageRotated(orientation);
        }
    }

    public void setFullScreenMode(boolean fullScreen) {
        for (ScreenImpl screen : screens) {
            screen.setFullScreenMode(fullScreen);
        }
    }

    public void updateFace() {
        for (ScreenImpl screen : screens) {
            screen.updateFace();
        }
    }

    public void create() {
        // Throws NullPointerException if setDimension was not called first.
        visibleFaceImage = new BufferedImage(dimension.width,
                dimension.height, BufferedImage.TYPE_INT_ARGB);
        filter = createFilter();
        graphics = new ObservableGraphics((Graphics2D) visibleFaceImage.getGraphics());
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Filter getFilter() {
        return filter;
    }

    public BufferedImage getFaceImage() {
        return visibleFaceImage;
    }

    public ObservableGraphics getGraphics() {
        return graphics;
    }

    Filter createFilter() {
        // Reads the color settings at call time; since only create stores the result, changing the
        // settings after create does not replace the filter.
        return FilterFactory.createFilter(isColor, colorCount, dithering);
    }

    public boolean isTouch() {
        return touch;
    }

    public boolean isEventOnMouseMove() {
        return eventOnMouseMove;
    }

    public ScreenState getScreenState() {
        // ENABLED if any registered view is visible; DISABLED when there are no views or none is
        // visible.
        ScreenState state = ScreenState.DISABLED;
        for (ScreenImpl screen : screens) {
            if (screen.isVisible()) {
                state = ScreenState.ENABLED;
                break;
            }
        }
        return state;
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public void setEventOnMouseMove(boolean eventOnMouseMove) {
        this.eventOnMouseMove = eventOnMouseMove;
    }

    public void addTouchScreenSupport(TouchScreenSupport support) {
        // Turns touch on and copies the support's mouse-move flag, overriding any earlier setter
        // values.
        this.touch = true;
        this.eventOnMouseMove = support.isEventOnMouseMove();
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public int getScreenId() {
        return screenId;
    }


}
