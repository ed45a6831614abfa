package com.sun.kvem;

import com.sun.kvem.environment.Debug;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;

/**
 * This class represents a button (hardware key or soft key) in
 * MIDP. Button behaviour is moore-machinish and is represented with
 * ButtonState subclasses.
 */
public class Button implements DeviceInput {
    private static final Debug debug = Debug.create(Button.class);

    private static final int scale = Device.getIntegerProperty("scale", 1);
    private ButtonState state = ButtonState.DEFAULT;
    /**
     * Indexed by role: 0 is released, 1 is highlighted, 2 is mouse armed, 3 is key armed.
     * Transitions pick the next state through this array, so swapping in stickyStates redirects
     * every transition.
     */
    private ButtonState[] states= ButtonState.regularStates;
    private boolean pointerInRegion;
    /** Region in which the button is displayed. */
    private Shape displayedRegion;
    
    // string name of the button - for playing the sounds only
    private String buttonName;
    /**
     * Shared by all buttons, so only one sticky button can be latched at a time. A second sticky
     * button ignores presses until the first is pressed again.
     */
    private static boolean activeStickyButton = false;
    // associated properties of the device & skin
    private Properties properties;
    
    private ButtonSoundImpl beep;
    private boolean stickyButton = false;

    /** Sets the state of the button to a given value. */
    private void setState(ButtonState state) {
        this.state = state;
        repaint();
    }
    
    private void setStates(ButtonState[] states) {
        this.states= states;
    }
    private ButtonState[] getStates() {
        return states;
    }
    private boolean getStickyButton() {
        return stickyButton;
    }
    private void setActiveStickyButton(boolean active) {
        activeStickyButton= active;
    }

    public void paint(Graphics g) {
        // General Button doesn't actually have an appearance it's 
        // just a programmable region of the device
        state.paint(this, g);
    }

    private void repaint() {
        device.repaintNow(displayedRegion);
    }

    /**
     * Active area of the button, a rectangle or a polygon.
     */
    private Shape activeRegion;

    private EMDevice device;

    /** ID of the button. */
    private int keyCode;
    
    /** Creates a button from its definition in the device properties. */
    public Button(EMDevice device, String buttonName, Properties properties) {
        this.properties = properties;
        this.device = device;
        
        // A "button_" property lists the region followed by the key code. A "button." property
        // lists only the region, and the key code comes from the keyboard handler by name.
        if(buttonName.startsWith("button_")) {
            // legacy button, which cannot be mapped to text
            String specification= properties.getProperty(buttonName);
            int[] parsed = null;
            try {
                int[] data = Decode.parseIntList(specification, parsed);
            
                int count = data.length - 1;
                // Four region numbers make a rectangle (x, y, width, height). An even count above
                // four makes a polygon of x,y pairs, e.g. six numbers give a triangle. Any other
                // count leaves activeRegion null.
                if (count == 4) {
                    activeRegion = new Rectangle(data[0], data[1], data[2], data[3]);
                } else if (count > 4 && count%2 == 0) {
                    // Each vertex takes two numbers, so the arrays hold half as many entries as
                    // the region numbers.
                    int x[] = new int[count/2];
                    int y[] = new int[count/2];
                    int length = count/2;
                    for(int i=0;i<count;i +=2) {
                        x[i/2] = data[i]; 
                        y[i/2] = data[i+1];
                    }
                    activeRegion = new Polygon(x, y, length);
                }
                displayedRegion = activeRegion;
                
                // the last item in the list is the KeyCode
                keyCode = data[count];
            } catch (NumberFormatException e) {
                System.err.println(e);
                System.err.println("Bad number definition in property file:");
                System.out.println("'" +specification+"'");
            }
        } else if(buttonName.startsWith("button.")) {
            // text mapped button
            if(buttonName.startsWith("button.sticky.")) {
                // The button.sticky. prefix is checked first because button. would also match it.
                // The stripped name is used for the sound and key code lookups.
                this.buttonName = buttonName.substring("button.sticky.".length());
                stickyButton = true;
            } else {
                this.buttonName = buttonName.substring("button.".length());
            }
            String specification = properties.getProperty(buttonName);
            int[] parsed = null;
            try {
                int[] data = Decode.parseIntList(specification, parsed);
            
                if (data.length == 4) {
                    activeRegion = new Rectangle(data[0], data[1], data[2], data[3]);
                } else if (data.length > 4 && data.length%2 == 0) {
                    int x[] = new int[data.length/2];
                    int y[] = new int[data.length/2];
                    int length = data.length/2;
                    for(int i=0;i<data.length;i +=2) {
                        x[i/2] = data[i]; 
                        y[i/2] = data[i+1];
                    }
                    activeRegion = new Polygon(x, y, length);
                }
                displayedRegion = activeRegion;

                keyCode = KeyboardManager.getInstance().getKeyboardHandler().getKeyCode(this.buttonName);
            } catch (NumberFormatException e) {
                System.err.println(e);
                System.err.println("Bad number definition in property file:");
                System.out.println("'" +specification+"'");
            }
        }
    }

    /** Posts the key press event and plays the press sound. */
    private void keyPressed(InputEvent event) {
        DeviceEventManager.getInstance().getEventDispatcher().keyPressed(keyCode, event);
        // The sound is created on first use, so a button that is never pressed never reads its
        // sound properties.
        if(beep == null) {
            beep = new ButtonSoundImpl(buttonName, properties);
        }
        beep.play("press");
    }

    /** Posts the key release event and plays the release sound. */
    private void keyReleased(InputEvent event) {
        DeviceEventManager.getInstance().getEventDispatcher().keyReleased(keyCode, event);
        if(beep == null) {
            beep = new ButtonSoundImpl(buttonName, properties);
        }
        beep.play("release");
    }

    public int getButtonID() {
        return keyCode;
    }

    // Trigger key codes for the button pushing.
    private int[] keyTriggers;

    // Trigger characters for the button pushing.
    private int[] charTriggers;
    
    /** Returns new array as an old with newItem is added. This method
     * is usefull for maintaining arrays of int, byte, char etc types, 
     * but not with Objects.
     */
    private static int[] addInt(int[] array, int newItem) {
        // Duplicates are ignored. The array is replaced rather than grown in place, so callers
        // must store the return value.
        if (array == null)
            return new int[] {newItem};

        // Check if the old array already contains newItem.
        for(int i = 0; i < array.length; i++)
            if(array[i] == newItem)
                return array;

        int newArray[] = new int[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = newItem;
        
        return newArray;
    }

    /**
     * Set key code behaviour trigger
     */
    public void addKeyCodeTrigger(int keyCode) {
        keyTriggers = addInt(keyTriggers, keyCode);
    }
    
    /**
     * Set character event behaviour trigger
     */
    public void addKeyCharTrigger(char ch) {
        // The char is widened to int. containsTrigger is only called with keyTriggers, so these
        // character triggers are never consulted by the states.
        charTriggers = addInt(charTriggers, ch);
    }
    
    /** @return true if current key code has existing trigger */
    private static boolean containsTrigger(int[] triggers, int keyCode) {
        if(triggers != null) {
            for(int i = 0; i < triggers.length; i++)
                if(triggers[i] == keyCode)
                    return true;
        }
        return false;
    }

    /** @return <code>true</code> if (<code>x</code>, <code>y</code>) is an active region of the button. */
    public boolean inActiveRegion(int x, int y) {
        return activeRegion.contains(x, y);
    }

    /** Returns cursor which should be used when pointer is over the button. */
    public Cursor getActiveCursor() {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    /**
     * The button reacts as a Moore machine.  This class represents
     * the states of the state machine implemented by the
     * button. State of the button is represented as the state of
     * machine. Subclasses implement handlers for events for a
     * specific state. Switching between states must be done by
     * calling <code>setState(ButtonState)</code> method of the button.
     */
    private interface ButtonState {
        /**
         * Called by the button when a MouseEvent occurs. This method
         * set new appropriate state as well as performs the handling
         * of the event. It is responsibility of this method to
         * execute <code>setState(</code><em>someState</em><code>)</code>
         * at the end if the new state of the button is different
         * from this state.
         *
         * @param button button which is in this state
         * @param event Mouse event that may be used to make a
         *              transition to new state, or redispatched to
         *              the running MIDlet thus handled by the MIDlet
         *              handled.
         */
        boolean accept(Button button, MouseEvent event);
        /**
         * Called by the button when a KeyEvent occurs. This method
         * set new appropriate state as well as performs the handling
         * of the event. It is responsibility of this method to
         * execute <code>setState(</code><em>someState</em><code>)</code>
         * at the end if the new state of the button is different
         * from this state.
         *
         * @param button button which is in this state
         * @param event Key event that may be used to make a
         *              transition to new state, or redispatched to
         *              the currently running MIDlet.
         */
        boolean accept(Button button, KeyEvent event);
        /**
         * Called by the button to paint it in the current state.
         *
         * @param button button which is in this state
         * @param g Graphic context to draw the button in.
         */
        void paint(Button button, Graphics g);

        /**
         * These instances are shared by every Button and keep no per-button data. All state lives
         * in the Button argument.
         */
        static ButtonState DEFAULT = new DefaultButtonState();
        static ButtonState HIGHLIGHTED = new HighlightedButtonState();
        static ButtonState ARMED_MOUSE = new ArmedMouseState();
        static ButtonState ARMED_KEY = new ArmedKeyState();

        static ButtonState[] regularStates = { DEFAULT, HIGHLIGHTED, ARMED_MOUSE, ARMED_KEY };
        /**
         * All four roles map to mouse armed, so every transition stays latched until the next
         * press in the region releases it.
         */
        static ButtonState[] stickyStates = { ARMED_MOUSE, ARMED_MOUSE, ARMED_MOUSE, ARMED_MOUSE };
    }

    /**
     * This button state is represented by  a released button. It occurs
     * when pointer is not over the button and no button is pressed.
     */
    private static class DefaultButtonState implements ButtonState {
	public boolean accept(Button button, MouseEvent event) {
	    switch(event.getID()) {
	    case MouseEvent.MOUSE_PRESSED:
	        // pointerInRegion is set by accept(MouseEvent, int, int) just before this runs, so it
	        // always reflects the current event.
	        if (button.pointerInRegion) {
		    if (button.getStickyButton() == true) {
		        // While another sticky button is latched, this press is ignored and returns false.
		        if (activeStickyButton == false) {
			    // The sticky table must be installed before setState so that states[2] resolves
			    // within it.
			    button.setStates(stickyStates);
			    button.setActiveStickyButton(true);
			    button.keyPressed(event);
			    button.setState(button.states[2]);
			    return true;
		        }
		    } else {
		        button.keyPressed(event);
		        button.setState(button.states[2]);
		        return true;
		    }
	        }
		break;
	    case MouseEvent.MOUSE_MOVED:
		if (button.pointerInRegion)
		    button.setState(button.states[1]);
		break;
	    }
	    return false;
	}

	public boolean accept(Button button, KeyEvent event) {
            final int keyCode = event.getKeyCode();
	    switch(event.getID()) {
	    case KeyEvent.KEY_PRESSED:
            // search the trigger for key code
            if(containsTrigger(button.keyTriggers, keyCode)) {
                    button.keyPressed(event);
                    button.setState(button.states[3]);
                    return true;
            }
        }
		return false;
	}

	public void paint(Button button, Graphics g) {
		// Nothing is drawn in the default state
	}

        public String toString() {
            return "ButtonState.DEFAULT";
        }
    }

    /**
     * This button state is represented by highlighted button. It occurs
     * when pointer is over the button and no button is pressed.
     */

    private static class HighlightedButtonState implements ButtonState {
	public boolean accept(Button button, MouseEvent event) {
	    switch(event.getID()){
		case MouseEvent.MOUSE_PRESSED:
			// A press on a highlighted button is handled exactly as in the released state.
			return DefaultButtonState.DEFAULT.accept(button, event);
		case MouseEvent.MOUSE_MOVED:
		    if (!button.pointerInRegion)
		        button.setState(button.states[0]);
		    break;
	    }
            return false;
	}

	public boolean accept(Button button, KeyEvent event) {
	    return DefaultButtonState.DEFAULT.accept(button, event);
	}

	public void paint(Button button, Graphics g) {
		// Work on a copy so the clip does not leak into the caller's Graphics.
		Graphics gg = g.create();

		debug.println(3, "Drawing highlighted {0}", button);

		Rectangle rect = button.displayedRegion.getBounds();

		if(button.displayedRegion instanceof Rectangle) {
    		    Rectangle r = (Rectangle)button.displayedRegion;
            // The region is in unscaled skin coordinates, while the screen is drawn at scale. For
            // example, with scale 2 the region (10,20,30,40) is clipped to (20,40,60,80).
            gg.setClip(r.x * scale, r.y * scale, r.width * scale, r.height * scale);
        } else if(button.displayedRegion instanceof Polygon) {
            Polygon poly = (Polygon)button.displayedRegion;
            int[] xBis = poly.xpoints;
            int[] yBis = poly.ypoints;
            int[] xN = new int[xBis.length];
            int[] yN = new int[xBis.length];
            for (int j=0; j < xBis.length; j++) {
                xN[j] = xBis[j] * scale;
                yN[j] = yBis[j] * scale;
            }
            Polygon polyS = new Polygon(xN, yN, xBis.length);
            gg.setClip(polyS);
        }
    
        // The destination rectangle is scaled, but the source rectangle is in unscaled
        // highlighted-image pixels.
        gg.drawImage(button.device.getHighlightedImage(), 
            rect.x * scale, rect.y * scale, (rect.width  + rect.x) * scale, (rect.height  + rect.y) * scale, 
            rect.x, rect.y, rect.width  + rect.x, rect.height  + rect.y, button.device);
	}

        public String toString() {
            return "ButtonState.HIGHLIGHT";
        }
    }

    /**
     * This is an abstract state from which other button may be inherited. 
     * It occurs when pointer is over the button, a pointer button is pressed 
     * (or a keyboard button pushed for keyboard driven buttons).
     */
    
    abstract static class ArmedState implements ButtonState {
        public void paint(Button button, Graphics g) {
            debug.println(3, "Drawing armed {0}", button);

            Graphics gg = g.create();
            Rectangle rect = button.displayedRegion.getBounds();

            if(button.displayedRegion instanceof Rectangle) {
                Rectangle r = (Rectangle)button.displayedRegion;            
                gg.setClip(r.x * scale, r.y * scale, r.width * scale, r.height * scale);
            } else if(button.displayedRegion instanceof Polygon) {
                Polygon poly = (Polygon)button.displayedRegion;
                int[] xBis = poly.xpoints;
                int[] yBis = poly.ypoints;
                int[] xN = new int[xBis.length];
                int[] yN = new int[xBis.length];
                for (int j=0; j < xBis.length; j++) {
                    xN[j] = xBis[j] * scale;
                    yN[j] = yBis[j] * scale;
                }
                Polygon polyS = new Polygon(xN, yN, xBis.length);
                gg.setClip(polyS);
            }
    
            gg.drawImage(button.device.getPressedImage(), 
                rect.x * scale, rect.y * scale, (rect.width  + rect.x) * scale, 
                (rect.height  + rect.y) * scale, rect.x, rect.y, rect.width + rect.x, 
                rect.height + rect.y, button.device);
        }

        public String toString() {
            return "ButtonState.ARMED";
        }
    }

    /**
     * This button state is represented by pressed button. This state
     * is entered when a keyboard button is pushed for
     * keyboard driven buttons.
     * Implemented in <em>Armed Key Button State</em> class.
     */
    private static class ArmedKeyState extends ArmedState {
	public boolean accept(Button button, MouseEvent event){
	    return false;
	}
	public boolean accept(Button button, KeyEvent event){
            final int keyCode = event.getKeyCode();
	    switch(event.getID()){
		case KeyEvent.KEY_RELEASED:
            if(containsTrigger(button.keyTriggers, keyCode)) {
				button.keyReleased(event);
				if (button.pointerInRegion)
					button.setState(button.states[1]);
				else
					button.setState(button.states[0]);
				return true;
            }
		}
		return false;
	}
    }

    /**
     * This button state is represented by pressed button. It occurs
     * when pointer is over the button and a button is pressed. This state
     * is exited when button is released.
     * Implemented in <em>Armed Mouse Button State</em> class.
     */
    private static class ArmedMouseState extends ArmedState {
	public boolean accept(Button button, MouseEvent event){
	    switch(event.getID()){
		case MouseEvent.MOUSE_PRESSED:
		// A second press on a latched sticky button sends a press and returns to regular states.
		// It stays armed until the mouse is released.
		if (button.pointerInRegion) {
			button.keyPressed(event);
		    // Regular states must be restored before states[2] is read, so the following release
		    // can leave the armed state.
		    button.setStates(regularStates);
		    button.setActiveStickyButton(false);
			button.setState(button.states[2]);
			return true;
		}
		break;
		case MouseEvent.MOUSE_RELEASED:
			// A sticky latch ignores the release and keeps the key logically held down.
			if (button.getStates() == stickyStates)
				return false;			
			button.keyReleased(event);
			if (button.pointerInRegion)
				button.setState(button.states[1]);
			else
				button.setState(button.states[0]);
			return true;
		case MouseEvent.MOUSE_DRAGGED:
		case MouseEvent.MOUSE_MOVED:
			// A sticky latch consumes pointer movement, so dragging off the button does not
			// release it.
			if (button.getStates() == stickyStates)
				return true;			
			if (!button.pointerInRegion) {
			    // Dragging off a held button counts as a release.
			    button.keyReleased(event);
				button.setState(button.states[0]);
				return true;
			}
		break;
		}
		return false;
	}
	public boolean accept(Button button, KeyEvent event){
	    return false;
	}
    }

    /**
     * Returns geometric information about a shape as a string.  Not
     * very sophisticated
     * @param obj Shape (or rectangle) to return info about 
     * @return string that describes the shape.
     */
    private static String rect(Rectangle obj) {
        return "("+obj.x+", "+obj.y+")"+
               ", "+obj.width+"x"+obj.height;
    }

    /**
     * Returns info concerning the button: its id, location and current 
     * state as a single string
     */
    public String toString() {
        return getClass().getName()+"[id="+keyCode+
            ", displayed at "+rect(activeRegion.getBounds())+
            ", state="+state+"]";
    }

    public boolean accept(KeyEvent keyEvent) {
        debug.println(3, "Event {0} received by {1}", keyEvent, this);
        return state.accept(this, keyEvent);
    }
    
    public boolean accept(MouseEvent mouseEvent, int x, int y) {
        debug.println(4, "Event {0} received by {1}", mouseEvent, this);
        // This must be updated before dispatch, because the states read it to choose transitions.
        pointerInRegion = inActiveRegion(x, y);
        return state.accept(this, mouseEvent);
    }
}
