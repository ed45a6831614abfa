package com.sun.kvem.preferences;

import com.sun.kvem.util.InetUtils;
import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * Host name property validated with InetUtils.isValidHostName.
 */
public class HostProperty extends StringProperty {
    
    /**
     * This stays true for the three-argument constructor, so a blank host passes.
     */
    private boolean emptyAllowed = true;
    
    public HostProperty(Properties preferences,
            String key,
            String name) {
        super(preferences, key, name);
    }
    
    /** Creates a new instance of HostProperty */
    public HostProperty(Properties preferences,
            String key,
            String name,
            boolean emptyAllowed) {
        super(preferences, key, name);
        this.emptyAllowed = emptyAllowed;
    }
    
    /**
     * Is this property valid?
     */
    public boolean isValid() {
        
        // a disabled field is always valid
        if (!getComponent().isEnabled()){
            return true;
        }
        // Whitespace-only input counts as empty once trimmed.
        String hostName = getValue().trim();
        return (emptyAllowed && hostName.length() == 0)
                || (hostName.length() > 0 && InetUtils.isValidHostName(hostName));
    }
    
    /**
     * Produce a message suitable for displaying when a value failed
     * validation.
     * @return a human readable error message as to why the
     * validation failed
     */
    public String getErrorMessage() {
        // The message shows the untrimmed value as typed.
        if (name != null && name.length() > 0){
            return ToolkitResources.format("PREFERENCES_HOST_INVALID_NAME", // NOI18N
                    new String [] {name, getValue()});
        } else {
            return ToolkitResources.format("PREFERENCES_HOST_INVALID", // NOI18N
                    getValue());
        }
    }
    
}
