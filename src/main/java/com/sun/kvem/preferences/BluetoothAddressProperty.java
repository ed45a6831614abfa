package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * The class that defines UI components for a Bluetooth Address
 * configuration property
 *
 */
public class BluetoothAddressProperty extends StringProperty {
    
    /**
     * Constructor for the object to be included into window
     * with vertical boxlayout
     * @param props properties containing customizable properties
     * @param caption the label of the UI
     * @param propertyName the name of the property
     */
    
    public BluetoothAddressProperty(Properties props, String caption, 
                                    String propertyName) {
        super(props, caption, propertyName);
    }
    
    public BluetoothAddressProperty(Properties props, String caption, 
                                String propertyName, int orientation) {
        super(props, caption, propertyName, orientation);
    }
    
    public boolean isValid() {
        String s = getValue();
     
        if (s == null) {
            return false;
        }
        
        // Exactly 12 characters, with no '-', because parseLong would otherwise accept a leading
        // minus sign. 12 hex digits are 48 bits, which fits in a long. For example, "0123456789AB"
        // is valid.
        if (s.length() != 12 || s.indexOf('-') != -1) {
            return false;
        }
        
        try {
            Long.parseLong(s, 16);
        } catch (NumberFormatException nfe) {
            return false;
        }
        
        return true;
    }
    
    public String getErrorMessage() {
        // The property name is included in the message only when it is non-empty.
        if (name != null && name.length() > 0) {
            return ToolkitResources.format(
                        "BLUETOOTH_EXT_DEVICE_ADDRESS_ERROR_MESSAGE_NAME", 
                        new String[] { name, getValue() });
        } else {
            return ToolkitResources.format(
                        "BLUETOOTH_EXT_DEVICE_ADDRESS_ERROR_MESSAGE", 
                                              getValue());
        }
    }
}
