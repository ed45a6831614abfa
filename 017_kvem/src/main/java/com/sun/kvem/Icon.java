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
 * The Icon class models the icon at a specific location on the screen.
 * Each Icon has a current state.
 */
public class Icon {
    
    private final String name;
    private final Point location = new Point();
    private final Hashtable states = new Hashtable();
    private String state;
    /**
     * Shared by all icons; the Canvas only serves as the component MediaTracker requires.
     */
    private static final MediaTracker tracker = new MediaTracker(new Canvas());
    private Color background;

    public static final String ICON_PREFIX = "icon.";
    
    /**
     * Creates an array of {@link Icon}s, one for each property key
     * beginning with '<code>icon.</code>' that contains no further
     * '<code>&#46;</code>'.
     */
    public static Icon[] createIcons() {
        // Example: icon.battery becomes an icon named battery, while icon.battery.full is one of
        // its state keys and is skipped here.
        List icons = new ArrayList();
        int prefixLength = ICON_PREFIX.length();
        for (Enumeration ii = Device.propertyKeys(ICON_PREFIX);
                ii.hasMoreElements(); ) {
            String key = (String) ii.nextElement();
            if (key.indexOf(".", prefixLength) != -1) {
                continue;
            }
            String name = key.substring(prefixLength);
            icons.add(new Icon(name, key));
        }
        return (Icon[]) icons.toArray(new Icon[icons.size()]);
    }

    /**
     * Syntax (<code>text</code> represents literal text, 
     * <code>itext</code> replaceable text):
     * <ul>
     * <li> <code>icon.itext:</code> text<code>,</code> text
     * <code>,</code> text
     * </ul>
     */
    private void syntax(String value) {
        // Always throws, so the parsing after the token count check runs only with exactly three
        // tokens.
        throw new IllegalArgumentException(
            "Malformed icon specification in property file\n"+
            "Syntax: icon.<icon name>: <x>, <y> , <initial state>\n"+
            "Found: '"+value+"'");
    }
    
    /**
     * Creates an icon with the given state description.
     */
    protected Icon(String name, String spec) {
        this.name = name;
        String str = Device.getProperty(spec);
        // Commas, spaces and tabs all separate tokens, so "10, 20, full" and "10 20 full" both
        // give location (10, 20) and initial state full. Non-numeric coordinates make parseInt
        // throw.
        StringTokenizer tok = new StringTokenizer(str, ", \t");
        if (tok.countTokens() != 3) {
            syntax(str);
        }
        location.x = Integer.parseInt(tok.nextToken());
        location.y = Integer.parseInt(tok.nextToken());
        state = tok.nextToken();
        String stateSpec = spec+".";
        int prefixLength = stateSpec.length();
        for (Enumeration ii = Device.propertyKeys(stateSpec);
                ii.hasMoreElements(); ) {
            String key = (String) ii.nextElement();
            // Maps each state name to its property key, so icon.battery.full becomes state full.
            // The key is replaced by the loaded Image on first use.
            states.put(key.substring(prefixLength), key);
        }
    }

    public Point getLocation() {
        // Returns a copy, so callers cannot move the icon.
        return (Point) location.clone();
    }
    
    public void setBackground(Color background) {
        this.background = background;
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
        Object spec = states.get(state);
        // A state with no key has no image, and clear and paint then draw nothing.
        if (spec == null || spec.toString().length() == 0) {
            return null;
        }
        if (spec instanceof Image) {
            return (Image) spec;
        }
        URL imageURL = Device.getResource((String) spec);
        Image image = Toolkit.getDefaultToolkit().getImage(imageURL);
        tracker.addImage(image, 0);
        try {
            // Blocks until the image has loaded so that getBounds gets real sizes. An interruption
            // is ignored, and the image is cached as it is.
            tracker.waitForAll();
        }
        catch (InterruptedException exception) {
            // no action required
        }
        tracker.removeImage(image);
        states.put(state, image);
        return image;
    }
    
    public void clear(Graphics graphics) {
        // This only erases the current state's image area, so clear must run before the state
        // changes.
        if (getImage() != null) {
            Rectangle bounds = getBounds();
            graphics.setPaintMode();
            graphics.setColor(background);
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public Rectangle getBounds() {
        Image image = getImage();
        return new Rectangle(location.x, location.y,
            image == null ? 0 : image.getWidth(null),
            image == null ? 0 : image.getHeight(null));
    }
    
    public void paint(Graphics graphics) {
        graphics.setPaintMode();
        Image image = getImage();
        if (image != null) {
            graphics.drawImage(image, location.x, location.y, null);
        }
    }
        
    public String toString() {
        return getClass().getName()+"[name="+name+
            ", location="+location+", state="+state+"]";
    }

    /**
     * Convenience method that calls {@link #clear}, 
     * then changes state and {@link #paint}s the new state.
     * @return A rectangle which encompasses all pixels changed 
     * by this operation. If no change was required, a zero-size
     * rectangle at the location of the indicator will be returned.
     */
    public Rectangle setState(String state, Graphics g) {
        // Bounds are taken before and after the change and joined, since the old and new images
        // can differ in size. Example: a 16x8 image replaced by a 12x10 one at (10, 20) gives (10,
        // 20, 16, 10).
        Rectangle bounds = new Rectangle(location.x, location.y, 0, 0);
        if (!getState().equals(state)) {
            bounds = getBounds();
            clear(g);
            setState(state);
            paint(g);
            bounds = bounds.union(getBounds());
        }
        return bounds;
    }
}
