package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.externalevents.SystemStatesProperties;

import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Implements MIDPKeyboardHandler for a Format-Factor Device
 */
public class ComplexKeyboardHandler implements MIDPKeyboardHandler {

    /* Keyboard used while the device is not closed */
    private MIDPKeyboardHandler mainKeyboard;
    /* Keyboard used while the device is closed, QWERTY by default */
    private MIDPKeyboardHandler secondaryKeyboard;
    /* Determines whether the main Keyboard is active */
    private boolean defaultKeyboardMode;
    
    /**
     * The Constructor of the ComplexKeyboardHandler class.
     * It loads the MIDPKeyboardHandlers initialized in the Device's.
     * It the MIDPKeyboardHandlers are not set in Device it sets defaults.
     */
    public ComplexKeyboardHandler() {
        // Starts in main-keyboard mode; only a later "device.formfactor" change can switch to the
        // secondary keyboard, so a device that begins closed still uses the main keyboard until
        // the next form-factor event.
        defaultKeyboardMode = true;
        // The listener is registered before either keyboard field is assigned, so an event fired
        // during construction only flips the mode flag; it never touches a keyboard, which keeps
        // this ordering harmless.
        SystemStatesProperties.getSystemStatesPropsObj().addListener(
                new SkinPropertyChangeListener());
        String keyboardClass = Device.getProperty("ComplexKeyboardHandler.main");

        if (keyboardClass != null) {
            try {
                // Any failure to load, instantiate or cast the configured class (missing class, no
                // public no-arg constructor, wrong type) is caught below and replaced by the
                // default handler, so mainKeyboard is never null after construction.
                mainKeyboard = (MIDPKeyboardHandler)Class.forName(keyboardClass).newInstance();
            } catch (Exception e) {
                mainKeyboard = new DefaultKeyboardHandler();
            }
        } else {
            mainKeyboard = new DefaultKeyboardHandler();
        }
        // Same fallback rule as for the main keyboard, but the fallback here is the QWERTY
        // handler.
        keyboardClass = Device.getProperty("ComplexKeyboardHandler.secondary");
        if (keyboardClass != null) {
            try {
                secondaryKeyboard = (MIDPKeyboardHandler)Class.forName(keyboardClass).newInstance();
            } catch (Exception e) {
                secondaryKeyboard = new QwertyKeyboardHandler();
            }
        } else {
            secondaryKeyboard = new QwertyKeyboardHandler();
        }
    }

    /**
     * This class defines how to process the changes in the formFactor of the device.
     */
    public class SkinPropertyChangeListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            // Other system-state properties are ignored; only the form factor decides which
            // keyboard is active.
            if ("device.formfactor".equals(evt.getPropertyName())) {
                // The value is read back from the shared properties object rather than taken from
                // the event, so the current stored state wins.
                String formFactor = (String)SystemStatesProperties.
                        getSystemStatesPropsObj().get("device.formfactor");

                    // Only the exact, case-sensitive value "CLOSED" selects the secondary
                    // keyboard; null or any other form factor selects the main keyboard.
                    if("CLOSED".equals(formFactor)){
                        defaultKeyboardMode  = false;
                    } else {
                        defaultKeyboardMode = true;
                    }
            }
        }
    }

    /**
     *
     * @return the name of the CanvasInputMethodHandler for the Canvas
     */
    public String getInputMethodHandlerClassName() {
        // Every method below follows the same rule: delegate to mainKeyboard while
        // defaultKeyboardMode is true, otherwise to secondaryKeyboard. The flag is read fresh on
        // each call, so a form-factor change takes effect on the next call.
        if( defaultKeyboardMode ){
            return mainKeyboard.getInputMethodHandlerClassName();
        }
        return secondaryKeyboard.getInputMethodHandlerClassName();
    }

    /**
     *
     * @param gameAction
     * @return the keyCode value for a game action on the
     * active keyboard.
     */
    public int getKeyCodeForGameAction(int gameAction) {
        if( defaultKeyboardMode ){
             return mainKeyboard.getKeyCodeForGameAction(gameAction);
        }
         return secondaryKeyboard.getKeyCodeForGameAction(gameAction);
    }

    /**
     *
     * @param keyCode
     * @return the game action value for a keyCode 
    that being pressed on the active keyboard.
     */
    public int getGameActionForKeyCode(int keyCode) {
        if( defaultKeyboardMode ){
            return mainKeyboard.getGameActionForKeyCode(keyCode);
        } 
        return secondaryKeyboard.getGameActionForKeyCode(keyCode);
    }

    /**
     *
     * @param keyCode
     * @return the system key value for the keyCode being pressed.
     */
    public int getSystemKeyForKeyCode(int keyCode) {
        if( defaultKeyboardMode ){
             return mainKeyboard.getSystemKeyForKeyCode(keyCode);
        }
         return secondaryKeyboard.getSystemKeyForKeyCode(keyCode);
    }

    /**
     *
     * @param midpCode
     * @return the key code value on the active Keyboard
     * that corresponds with the keyCode value 
     * generated on the MIDPDevice's Keyboard
     */
    public int getHandlerCodeForMIDPCode(int midpCode) {
        // The reverse mapping in getMIDPCodeForHandlerCode reads the flag separately, so a code
        // converted before a form-factor change and converted back after it goes through two
        // different keyboards.
        if(defaultKeyboardMode){
            return  mainKeyboard.getHandlerCodeForMIDPCode(midpCode);
        } 
            return  secondaryKeyboard.getHandlerCodeForMIDPCode(midpCode);
    }

    
    /**
     *
     * @param handlerCode
     * @return the key code value on the MIDPDevice's Keyboard
     * that corresponds with the keyCode value generated on
     * the active Keyboard
     */
    public int getMIDPCodeForHandlerCode(int handlerCode) {
        if(defaultKeyboardMode){
            return  mainKeyboard.getMIDPCodeForHandlerCode(handlerCode);
        }
            return  secondaryKeyboard.getMIDPCodeForHandlerCode(handlerCode);
    }

    /**
     *
     * @param keyCode
     * @return the external Action value for the keyCode that being pressed
     * on the active keyboard
     */
    public int getExternalActionForKeyCode(int keyCode) {
        if(defaultKeyboardMode){
             return mainKeyboard.getExternalActionForKeyCode(keyCode);
        }
         return secondaryKeyboard.getExternalActionForKeyCode(keyCode) ;
    }

    /**
     *
     * @return the symbol key names for the active Keyboard
     */
    public String[] getKeyNames() {
        if(defaultKeyboardMode){
           return mainKeyboard.getKeyNames();
        } 
         return secondaryKeyboard.getKeyNames();
    }

    /**
     *
     * @param keyName
     * @return the keyCode value for the symbolic key name of the active Keyboard
     */
    public int getKeyCode(String keyName) {
        if(defaultKeyboardMode){
            return mainKeyboard.getKeyCode(keyName);
        }
            return secondaryKeyboard.getKeyCode(keyName);

    }

    /**
     *
     * @param keyCode
     * @return the symbolic name of the key for a keyCode
     * of the active Keyboard
     */
    public String getKeyName(int keyCode) {
        if(defaultKeyboardMode){
           return mainKeyboard.getKeyName(keyCode);
        } 
            return secondaryKeyboard.getKeyName(keyCode);

    }

    /**
     * Passes the end event to the active keyboard.
     */
    public void injectEndEvent() {

        // The end event goes only to the keyboard active at this moment; the inactive keyboard
        // never receives it.
        if(defaultKeyboardMode){
            mainKeyboard.injectEndEvent();
        } else {
            secondaryKeyboard.injectEndEvent();
        }
    }

     /**
     * Key Pressed event
     *
     * @param keyCode keyCode is the code from the keyboard when the 
     * keyPressed event has occurred.
     * @param e InputEvent - the input event associated with the key press.
     *
     * @return true if the key press event was consumed, false otherwise
     */
    public boolean keyPressed(int keyCode, InputEvent e) {
        // If the form factor changes between press and release, the release goes to the other
        // keyboard than the press did.
        if (defaultKeyboardMode) {
            return mainKeyboard.keyPressed(keyCode, e);
        }
        return secondaryKeyboard.keyPressed(keyCode, e);
    }

    /**
     * Key Repeated event
     *
     * @param keyCode keyCode is the code from the keyboard when the 
     * keyRepeated event has occurred.
     * @param e InputEvent - the input event associated with the key repeated.
     *
     * @return true if the key event was consumed, false otherwise
     */
    public boolean keyRepeated(int keyCode, InputEvent e) {
        if (defaultKeyboardMode) {
            return mainKeyboard.keyRepeated(keyCode, e);
        }
        return secondaryKeyboard.keyRepeated(keyCode, e);
    }

    /**
     * Key Released event
     * 
     * @param keyCode keyCode is the code from the keyboard when the 
     * keyReleased event has occurred.
     * @param e InputEvent - the input event associated with the key release.
     *
     * @return true if the key event was consumed, false otherwise
     */
    public boolean keyReleased(int keyCode, InputEvent e) {
        if (defaultKeyboardMode) {
            return mainKeyboard.keyReleased(keyCode, e);
        }
        return secondaryKeyboard.keyReleased(keyCode, e);
    }

    /**
     * Key Typed event
     *
     * @param keyChar keyChar is the character typed.
     * @param e InputEvent - the input event associated with the key typed.
     *
     * @return true if the key event was consumed, false otherwise
     */
    public boolean keyTyped(char keyChar, InputEvent e) {
        if (defaultKeyboardMode) {
            return mainKeyboard.keyTyped(keyChar, e);
        }
        return secondaryKeyboard.keyTyped(keyChar, e);
    }
}
