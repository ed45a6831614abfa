/*
 * Builds a menu with one radio item per device state, plus an item that cycles to the next state.
 * Choosing an item changes the device's visible state and reports the new state's index to the
 * event manager. The radio group keeps the selection in step with the visible state. setDevice and
 * setEventManager must run before create, since create reads both.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.ui.util.Action;
import com.sun.jme.toolkit.ui.util.Menu;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class DeviceStateMenu extends Menu {
    private com.sun.kvem.EMDevice device;
    private ButtonGroup buttonGroup;
    private EventManagerSpi eventManager;
    private Map<com.sun.kvem.EMDeviceState, JRadioButtonMenuItem> items;

    /**
     * Defaults used when the setters are not called. Changing them after create does not affect
     * items already built.
     */
    private String switchStateText = "Switch state";
    private String switchStateAccelerator = "F11";

    public void setDevice(com.sun.kvem.EMDevice device) {
        this.device = device;
    }

    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    public void setSwitchStateAccelerator(String accelerator) {
        this.switchStateAccelerator = accelerator;
    }

    public void setSwitchStateText(String text) {
        this.switchStateText = text;
    }

    public void create() {
        items = new HashMap<com.sun.kvem.EMDeviceState, JRadioButtonMenuItem>();
        buttonGroup = new ButtonGroup();

        com.sun.kvem.EMDeviceState initialState = device.getInitialState();
        // Reads the device's state list at this moment, so states added after create get no menu
        // item.
        for (com.sun.kvem.EMDeviceState state : device.deviceStates) {
            // Only the initial state's item starts out selected.
            createMenuFor(state, initialState == state);
        }
        
        add(new JPopupMenu.Separator());
        
        Action nextState = new NextDeviceStateAction();
        nextState.setActionName(switchStateText);
        nextState.setAccelerator(switchStateAccelerator);
        final JMenuItem menuItem = new JMenuItem();
        menuItem.setAction(nextState);
        add(menuItem);
    }
    
    private void createMenuFor(com.sun.kvem.EMDeviceState state, boolean initialState) {
        Action switchState = new SwitchDeviceStateAction();
        ((SwitchDeviceStateAction) switchState).setDevice(device);
        ((SwitchDeviceStateAction) switchState).setState(state);
        ((SwitchDeviceStateAction) switchState).setEventManager(eventManager);
        switchState.setActionName(state.getName());
        final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(switchState);
        menuItem.setSelected(initialState);
        add(menuItem);
        buttonGroup.add(menuItem);
        // Lets the next-state action find the radio item that belongs to the state it switched to.
        items.put(state, menuItem);
    }

    private class NextDeviceStateAction extends Action {
        public void actionPerformed(ActionEvent e) {
            // nextDeviceState wraps past the last state, so repeated use cycles through them all.
            com.sun.kvem.EMDeviceState switchState = device.nextDeviceState();
            // The reported index follows the order in which states were added to the device.
            eventManager.injectSwitchStateEvent(device.getDeviceStateIndex(switchState));
            JRadioButtonMenuItem item = items.get(switchState);
            // Selecting through the group clears the previously selected radio item.
            buttonGroup.setSelected(item.getModel(), true);
        }
    }
}
