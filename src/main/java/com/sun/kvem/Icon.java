/*
 * Reads screen icons from device properties and draws them. createIcons scans the keys under a
 * prefix; each key with no further dot is one icon, valued "x, y, initialState". Keys beneath it,
 * such as icon.name.stateName, name the image resource for each state. An image loads on the first
 * getImage call for its state and then replaces the resource name in the states table.
 * setState(String, Graphics) clears the old image, paints the new one and returns the area that
 * changed.
 */
package com.sun.kvem;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class handles a simple screen icon. Icons are specified in the device properties.
 */
public class Icon {
	private final String name;
	private final Point location = new Point();
	/**
	 * Maps each state name to the property key of its image or, once loaded, to the Image itself.
	 */
	private final Hashtable states = new Hashtable();
	private String state;

	// waits for images that need to be read from a URL resource
	private static final MediaTracker tracker = new MediaTracker(new Canvas());
	/**
	 * Fill color used by clear; it stays null until setBackground is called.
	 */
	private Color background;
	
	public static Icon[] createIcons() {
		return createIcons("icon.");
	}

	/**
	 * Same as createIcons() for the keys under the given prefix (such as "external.icon.").
	 */
	public static Icon[] createIcons(final String prefix) {
		List icons = new ArrayList();
		
		final int prefixLen = prefix.length();
		
		for (Enumeration e = Device.propertyKeys(prefix); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Skip over the state definitions
			if (key.indexOf(".", prefixLen) == -1) {
				final String name = key.substring(prefixLen);
				Icon icon = new Icon(name, key);
				icons.add(icon);
			}
		}
		return (Icon[]) icons.toArray(new Icon[icons.size()]);
	}
	
	/**
	 * Always throws, so the constructor never goes on with the wrong number of tokens.
	 */
	private void syntax(String iconData) {
		final String message = "Malformed icon specification in property file\n" +
							   "Syntax: icon.<icon name>: <x>, <y> , <initial state>\n" +
							   "Found: '" + iconData + "'";
		throw new IllegalArgumentException(message);
	}
	
	protected Icon(String name, String value) {
		this.name = name;

		final String iconData = Device.getProperty(value);

		// Commas, spaces and tabs all separate tokens, so "10, 20 , full" yields exactly three.
		StringTokenizer st = new StringTokenizer(iconData, ", \t");
		if( st.countTokens() != 3) {
			syntax(iconData);
		}
		
		// A coordinate that is not an integer makes parseInt throw NumberFormatException.
		location.x = Integer.parseInt(st.nextToken());
		location.y = Integer.parseInt(st.nextToken());
		state = st.nextToken();
		
		// State keys are the icon's own key plus "." plus the state name.
		String keyPrefix = value + ".";
		final int keyLen = keyPrefix.length();
		
		for( Enumeration e = Device.propertyKeys( keyPrefix); e.hasMoreElements();) {
			
			String key = (String) e.nextElement();
			
			// The 'key' is the last part of the full property name
			// (Ex: standard, fullcharge)
			states.put(key.substring(keyLen), key);
		}
	}
	
	public Point getLocation() {
		// Return a copy of the location
		return new Point(location);
	}
	
	public void setBackground(Color color) {
		background = color;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public String getState() {
		return state;
	}
	
	public String getName() {
		return name;
	}
	
	public Image getImage() {
		Object v = states.get(state);
				
		// An unknown state, or one mapped to an empty name, draws nothing.
		if (v == null || v.toString().length() == 0) {
			// No display?
			return null;
		}
		
		if (v instanceof Image) {
			// Already in this format?
			return (Image) v;
		}
		
		// Loads the image synchronously; an interrupt simply ends the wait early.
		URL url = Device.getResource((String) v);
		Image icon = Toolkit.getDefaultToolkit().getImage(url);
		// The tracker is static and shared, so waitForAll also waits for any other image
		// registered on it at the time.
		tracker.addImage(icon, 0);				
		try {
			// wait for this image to load
			tracker.waitForAll();
		} catch (InterruptedException e) {
			
		}
		tracker.removeImage(icon);		
		// Caching the Image lets later calls return at the instanceof check without loading again.
		states.put(state, icon);
		
		return icon;
	}
	
	/**
	 * Uses the bounds of the current state's image and does nothing when that state has no image.
	 */
	public void clear(Graphics g) {
		if (getImage() != null) {
			Rectangle r = getBounds();
			g.setPaintMode();
			g.setColor(background);
			g.fillRect(r.x, r.y, r.width, r.height);
		}
	}

	public Rectangle getBounds() {
		Image image = getImage();
		// A missing image gives a zero-sized rectangle at the icon's location.
		return new Rectangle(location.x, location.y, image == null ? 0 : image.getWidth(null), 
							 image == null ? 0 : image.getHeight(null));
	}	
	
	public void paint(Graphics g) {
		g.setPaintMode();
		Image image = getImage();
		if (image != null) {
			g.drawImage(image, location.x, location.y, null);
		}
	}
	
	public String toString() {
		return getClass().getName() + 
			   "[name=" + name + 
			   ", location=" + location + 
			   ", state=" + state + 
			   "]";
	}
	
	/**
	 * Returns an empty rectangle at the location if the state is unchanged. Otherwise it returns
	 * the union of the old and new bounds; for example, a 16x8 image replaced by a 20x8 one at
	 * (10,5) gives (10,5,20,8).
	 */
	public Rectangle setState(String newState, Graphics g) {
		final Rectangle updatedBounds = new Rectangle(location.x, location.y, 0, 0);
		
		if( !getState().equals(newState)) {
			// Taken before setState, since the bounds depend on the current state's image.
			Rectangle clearBounds = getBounds();
			clear(g);		
			setState(newState);
			paint(g);
			Rectangle newBounds = getBounds();	
			updatedBounds.setBounds(clearBounds.union(newBounds));
		}
		
		return updatedBounds;
	}
}
