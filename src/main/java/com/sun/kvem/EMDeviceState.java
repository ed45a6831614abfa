/*
 * Holds one device state's input controls and offers each mouse or key event to them in
 * registration order. Handling stops at the first control that accepts. Controls are painted over
 * the state's children and repositioned together.
 */
package com.sun.kvem;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class EMDeviceState extends AbstractEMDeviceState implements EMDeviceStateMBean {
    private static final Logger LOGGER = Logger.getLogger(com.sun.kvem.AbstractEMDeviceState.class);

    protected ArrayList<DeviceInput> controls = new ArrayList<DeviceInput>();

    /**
     * Appends in array order, which is also the priority order for events.
     */
    public void addControls(DeviceInput[] controls) {
        for (DeviceInput control : controls) {
            this.controls.add(control);
        }
    }

    public void addInputAwareControl(InputAwareControl control) {
        addControl(control);
        // Also registered as a button listener, so the control hears button activity as well.
        buttonListeners.add(control);
    }

    public void addControl(DeviceInput control) {
        controls.add(control);
    }

    void handleMouseEvent(MouseEvent e) {
        int mx = e.getX();
        int my = e.getY();

        for (DeviceInput control : controls) {
            // Integer division maps component pixels to skin coordinates: x 250 at scale 2 becomes
            // 125, and 251 also becomes 125.
            if (control.accept(e, mx / scale, my / scale)) {
                break;
            }
        }
    }

    boolean someControlAcceptedEvent(KeyEvent e) {
        for (DeviceInput control : controls) {
            if (control.accept(e)) {
                return true;
            }
        }
        return false;
    }

    public void paintChildren(Graphics g) {
        // Controls paint after the children, so they appear on top.
        super.paintChildren(g);
        LOGGER.debug("Redrawing input controls");
        for (DeviceInput control : controls) {
            control.paint(g);
        }
    }

    void repositionControls(PositionTranslator positionTranslator) {
        for (DeviceInput control : controls) {
            control.reposition(positionTranslator);
        }
    }

}
