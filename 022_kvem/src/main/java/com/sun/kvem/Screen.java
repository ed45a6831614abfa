/*
 * Abstract base for an emulator screen: subclasses supply geometry, painting and device traits,
 * while this class keeps the shared state. It holds the update policy, the full-screen and active
 * flags, the rotation listeners and the color filter. The filter stays null until create() builds
 * it from the subclass's isColor() and getColorCount().
 */
package com.sun.kvem;

import com.sun.jme.emulator.generic.colorfiltering.Filter;
import com.sun.jme.emulator.generic.colorfiltering.FilterFactory;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;

public abstract class Screen implements ScreenSpi {
	/**
	 * This member holds the current policy object that governs updates of
	 * this screen.
	 */
	private ScreenUpdatePolicy updatePolicy = new NoScreenUpdatePolicy();

	private boolean fullScreenMode = false;

	/**
	 * Listeners are kept in the order they were added, and duplicates are allowed, so one listener
	 * added twice is notified twice.
	 */
	private Vector<VMRotationListener> rotationListeners = new Vector<VMRotationListener>();

	/**
	 * Null until create() runs.
	 */
	private Filter filter;

	private boolean isActive = true;

	public abstract void setVideoComponent(JComponent component);

	public abstract Point translatePoint(int x, int y);

	public abstract Point translatePoint(Point point);

	public abstract void updateDisplay(int x, int y, int width, int height);

	public abstract void updateDisplay();

	public abstract void paint(Graphics g);

	public abstract void reposition(PositionTranslator translator, Orientation o);

	/**
	 * Set the policy object.
	 * 
	 * @param updatePolicy
	 *            updatePolicy to set
	 */
	public void setUpdatePolicy(ScreenUpdatePolicy updatePolicy) {
		// No null check is made, and the new policy replaces the NoScreenUpdatePolicy default.
		this.updatePolicy = updatePolicy;
	}

	/**
	 * Returns the current screen update policy.
	 * 
	 * @return Returns the policy object governing this screen.
	 */
	public ScreenUpdatePolicy getScreenUpdatePolicy() {
		return updatePolicy;
	}

	public void setFullScreenMode(boolean fullScreenMode) {
		this.fullScreenMode = fullScreenMode;
	}

	protected boolean isFullScreenMode() {
		return fullScreenMode;
	}

	public abstract void updateFace();

	public abstract java.awt.Point getNearestLocationInScreen(int x, int y);

	public abstract boolean isIn(int x, int y);

	public abstract Rectangle getCurrentFaceBounds();

	public abstract void clear();

	public Filter getFilter() {
		return filter;
	}

	/**
	 * Call this once the subclass can answer isColor() and getColorCount(); calling it again
	 * replaces the filter.
	 */
	public void create() {
		filter = createFilter();
	}

	/**
	 * Package-private, so same-package subclasses can override how the filter is built.
	 */
	Filter createFilter() {
		return FilterFactory.createFilter(isColor(), getColorCount(), false);
	}

	public abstract BufferedImage getRotatedFaceImage();

	public void addRotationListener(VMRotationListener rl) {
		rotationListeners.add(rl);
	}

	/**
	 * Notifies in registration order and passes this screen as the source, so one listener can
	 * tell screens apart.
	 */
	protected void notifyRotationListeners(Orientation o) {
		for (VMRotationListener rl : rotationListeners) {
			rl.notifyRotationChanged(this, o);
		}
	}

	public abstract boolean isVisible();

	public abstract void setVisible(boolean visible);

	public abstract boolean isTouch();

	public abstract boolean isEventOnMouseMove();

	public abstract int getScreenId();

	public abstract void setAutoScale(double scale);

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

}
