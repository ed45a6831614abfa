/*
 * Hosts the emulated device skin as a list of device states, and after start exactly one of them
 * is visible. Mouse input goes to the current state only while the device is active. Key input is
 * filtered first, then offered to the current state's controls, and anything left goes to the key
 * event handler. Rotation, backlight and network indicator changes are pushed into the states, the
 * enclosing window is repacked, and registered listeners are told. Setters are meant to run before
 * start, which picks the initial state and hooks the states back to this device.
 */
package com.sun.kvem;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class EMDevice 
    extends AbstractEMDevice 
    implements KeyListener, NetworkIndicatorSupport, BacklightSupport, DeviceActivation, VMRotationListener, EMDeviceMBean
{
    /**
     * Supplies the lock taken by setActiveWithLock, so it must be set before that call.
     */
    private Lime lime;
    private static final Logger LOGGER = Logger.getLogger(com.sun.kvem.EMDevice.class);
    private boolean active;
    /**
     * Last backlight value sent to the visible state. It starts false, so a first
     * setBacklight(false) sends nothing.
     */
    private boolean lastLightMode;
    private KeyEventHandler keyEventHandler;
    /**
     * When false, setOrientation ignores every request and start forces NORMAL.
     */
    private boolean canRotate;

    protected Orientation rotation = Orientation.NORMAL;
    /**
     * Visible state. It stays null until start runs, and most methods here dereference it, so they
     * need start first.
     */
    protected com.sun.kvem.EMDeviceState deviceState;
    protected com.sun.kvem.EMDeviceState initialState;
    protected List<com.sun.kvem.EMDeviceState> deviceStates = new ArrayList<com.sun.kvem.EMDeviceState>();
    protected List<EmulatorRotationListener> rotationListeners = new ArrayList<EmulatorRotationListener>();
    protected List<EmulatorStateListener> stateListeners = new ArrayList<EmulatorStateListener>();
    /**
     * Remembered so it can be reapplied to whichever state becomes visible, including the one
     * shown by start.
     */
    protected boolean lastNetworkIndicatorMode = false;

    /**
     * Registers the state for switching and also adds it as a child component. Insertion order is
     * the order nextDeviceState cycles through.
     */
    public void addDeviceState(com.sun.kvem.EMDeviceState state) {
        deviceStates.add(state);
        add(state);
    }

    public void setInitialState(com.sun.kvem.EMDeviceState state) {
        this.initialState = state;
    }

    public void setLime(final Lime lime) {
        this.lime = lime;
    }

    public void setKeyEventHandler(KeyEventHandler keyEventHandler) {
        this.keyEventHandler = keyEventHandler;
    }

    public boolean supportsRotation() {
        return canRotate;
    }

    public void setSupportsRotation(boolean canRotate) {
        this.canRotate = canRotate;
    }

    public void start() {
        // Throws IndexOutOfBoundsException when no initial state was set and no states were added.
        deviceState = getInitialState();
        // Hides every state first, so only the chosen one ends up visible.
        for (com.sun.kvem.EMDeviceState state : deviceStates) {
            state.setVisible(false);
        }
        deviceState.setVisible(true);
        // Applies an indicator value that arrived before start, when there was no state to show it
        // on.
        deviceState.setNetworkIndicatorVisibility(lastNetworkIndicatorMode);
        for (com.sun.kvem.EMDeviceState state : deviceStates) {
            // Lets each state report VM-driven rotations back through notifyRotationChanged.
            state.addRotationListener(this);
        }
        // Without these masks the process*Event overrides below are not called when no listeners
        // are registered.
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        // Pushes a rotation stored by setInitialOrientation into every state and repacks the
        // window.
        if (canRotate) {
            rotationChanged();
        } else {
            rotation = Orientation.NORMAL;
        }
    }

    public com.sun.kvem.EMDeviceState getInitialState() {
        return initialState == null ? deviceStates.get(0) : initialState;
    }

    protected void processMouseMotionEvent(MouseEvent event) {
        delegateMouseEvent(event);
    }

    protected void processMouseEvent(MouseEvent event) {
        delegateMouseEvent(event);
    }

    private void delegateMouseEvent(MouseEvent event) {
        // Mouse input that arrives while the device is inactive is dropped, not queued.
        if (isActive()) {
            deviceState.handleMouseEvent(event);
        }
    }

    public Dimension getPreferredSize() {
        return deviceState.getPreferredSize();
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void keyPressed(KeyEvent e) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Key pressed: " + e);
        }

        // All three key methods route the same way: the filter, then the current state's controls,
        // then the handler.
        if (filterKeyEvent(e)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Key press filtered: " + e);
            }
            return;
        }

        if (someControlAcceptedEvent(e)) {
            return;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("None of device controls processed this event: " + e);
        }
        // keyEventHandler must be set, or unclaimed keys raise NullPointerException.
        keyEventHandler.keyboardKeyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Key released: " + e);
        }

        if (filterKeyEvent(e)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Key release filtered: " + e);
            }
            return;
        }

        if (someControlAcceptedEvent(e)) {
            return;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("None of device controls processed this event: " + e);
        }
        keyEventHandler.keyboardKeyReleased(e);
    }

    public void keyTyped(KeyEvent e) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Key typed: " + e);
        }

        if (filterKeyEvent(e)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Key type filtered: " + e);
            }
            return;
        }

        if (someControlAcceptedEvent(e)) {
            return;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("None of device controls processed this event: " + e);
        }
        keyEventHandler.keyboardKeyTyped(e);
    }

    private boolean someControlAcceptedEvent(KeyEvent e) {
        return deviceState.someControlAcceptedEvent(e);
    }

    /**
     * True for any key pressed with Alt or Ctrl held, and for bare Alt, Ctrl and Escape. Such keys
     * never reach the controls or the handler.
     */
    private boolean filterKeyEvent(KeyEvent e) {
        return e.isAltDown()
            || e.isControlDown()
            || e.getKeyCode() == KeyEvent.VK_ALT
            || e.getKeyCode() == KeyEvent.VK_CONTROL
            || e.getKeyCode() == KeyEvent.VK_ESCAPE;
    }

    public void setActiveWithLock(boolean active) {
        // Holding the lime lock orders this change with other code that synchronises on the same
        // lock.
        synchronized (lime.getLock()) {
            setActive(active);
        }
    }
    
    public void setActive(boolean inputAdd) {
        active = inputAdd;
    }
    
    public boolean isActive() {
        return active;
    }

    /**
     * Synchronized so callers on different threads cannot interleave the compare and the update.
     * The state is touched only when the value changes.
     */
    public synchronized void setBacklight(boolean state) {
        if (lastLightMode != state) {
            lastLightMode = state;
            deviceState.setBacklight(lastLightMode);
        }
    }

    public void setNetworkIndicator(int rssi) {
        // Values above 1 show the indicator: rssi 2 turns it on, while rssi 1 or 0 turns it off.
        final boolean indicatorOn = rssi > 1;
        if (indicatorOn != lastNetworkIndicatorMode) {
            lastNetworkIndicatorMode = indicatorOn;
            // Before start there is no state yet, so the value is only kept and start applies it
            // later.
            if (deviceState != null) {
                deviceState.setNetworkIndicatorVisibility(indicatorOn);
            }
        }
    }

    public com.sun.kvem.EMDeviceState nextDeviceState() {
        // Wraps around. With three states and the third visible, index 2 + 1 = 3 resets to 0. A
        // current state missing from the list gives indexOf -1, so the first state is chosen.
        int index = deviceStates.indexOf(deviceState) + 1;
        if (index >= deviceStates.size()) {
            index = 0;
        }

        final com.sun.kvem.EMDeviceState state = deviceStates.get(index);
        switchDeviceState(state);
        return state;
    }

    public void switchDeviceState(com.sun.kvem.EMDeviceState newState) {
        // Null, or the state already visible, does nothing: no repack and no listener call.
        if (newState == null || newState == deviceState) {
            return;
        }
        deviceState.setVisible(false);
        // Clears the indicator on the state being hidden. The remembered value is then reapplied
        // on the new one.
        deviceState.setNetworkIndicatorVisibility(false);
        deviceState = newState;
        deviceState.setVisible(true);
        deviceState.setNetworkIndicatorVisibility(lastNetworkIndicatorMode);
        // States can differ in size, so the window is packed to the new preferred size.
        updateWindowSize();
        notifyStateListeners();
    }

    public void notifyRotationChanged(Object source, Orientation newRotation) {
        if (rotation == newRotation) {
            // no need to do unnecessary work...
            return;
        }
        // Goes through setOrientation, so a rotation reported by a state is ignored when rotation
        // is unsupported.
        setOrientation(newRotation);
    }

    public void rotateClockwise() {
        setOrientation(rotation.rotateClockwise());
    }

    public void rotateCounterclockwise() {
        setOrientation(rotation.rotateCounterclockwise());
    }

    public void setOrientation(Orientation newRotation) {
        if (canRotate) {
            rotation = newRotation;
            rotationChanged();
        }
    }

    protected void rotationChanged() {
        // Every state gets the rotation, not only the visible one, so a later switch shows a state
        // already in the same orientation.
        for (com.sun.kvem.EMDeviceState state : deviceStates) {
            state.setRotation(rotation);
        }
        updateWindowSize();
        repaint();
        notifyRotationListeners();
    }

    /**
     * Walks up the parent chain to the nearest Window. When the device is not yet inside a window,
     * nothing is packed.
     */
    private void updateWindowSize() {
        Component c = this;
        while (c != null) {
            if (c instanceof Window) {
                break;
            }
            c = c.getParent();
        }

        Window w = (Window) c;
        if (w != null) {
            // on Mac OS X the window is hidden while it is packed
            if("Mac OS X".equals(System.getProperty("os.name"))) {
                w.setVisible(false);
                w.pack();
                w.setVisible(true);
            } else {
                w.pack();
            }
        }
    }

    public void setInitialOrientation(Orientation rotation) {
        // Only stores the value. It takes effect when start or a later rotation calls
        // rotationChanged, and start overrides it with NORMAL when rotation is unsupported.
        this.rotation = rotation;
    }

    public Orientation getCurrentRotation() {
        return rotation;
    }

    public int getDeviceStateIndex(com.sun.kvem.EMDeviceState switchState) {
        // Returns -1 for a state that was never added.
        return deviceStates.indexOf(switchState);
    }

    public void addRotationListener(EmulatorRotationListener rotationListener) {
        rotationListeners.add(rotationListener);
    }

    public void removeRotationListener(EmulatorRotationListener rotationListener) {
        rotationListeners.remove(rotationListener);
    }

    private void notifyRotationListeners() {
        for (EmulatorRotationListener rotationListener : rotationListeners) {
            rotationListener.notifyRotationChanged(rotation);
        }
    }

    public void addStateListener(EmulatorStateListener stateListener) {
        stateListeners.add(stateListener);
    }

    public void removeStateListener(EmulatorStateListener stateListener) {
        stateListeners.remove(stateListener);
    }

    private void notifyStateListeners() {
        for (EmulatorStateListener stateListener : stateListeners) {
            stateListener.notifyStateChanged(deviceState);
        }
    }

    public Object getPrimaryScreen() {
        // Uses the initial state rather than the visible one, so the result stays the same across
        // state switches.
        return getInitialState().getScreens()[0];
    }
}
