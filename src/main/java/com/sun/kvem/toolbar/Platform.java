package com.sun.kvem.toolbar;

import com.sun.kvem.util.ToolkitResources;

class Platform {
    // The internal name
    private String name;
    // A user friendly display name
    private String displayName;
    
    Platform(String name) {
        // The platform identifier
        this.name = name;
        
        // The user friendly representation
        displayName = ToolkitResources.getString(name);
    }
    
    public String name() {
        return name;
    }
    
    public String toString() {
        return displayName;
    }
    
    /**
     * Compares platforms by their internal name; comparing with null or a non-Platform object
     * returns false.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Platform)) {
            return false;
        }
        return ((Platform)o).name().equals(name);
    }
}
