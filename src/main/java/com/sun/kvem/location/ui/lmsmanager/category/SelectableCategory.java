/*
 * Holds a category's name and whether it is shown; a null name becomes the localized default name
 * and marks the category as fake. Equality compares names only.
 */
package com.sun.kvem.location.ui.lmsmanager.category;

import com.sun.kvem.util.ToolkitResources;

/**
 * Selectable Category containing name and
 * selection status (viewed or not).
 */

public class SelectableCategory {
    /**
     * Looked up once, when the class is initialized.
     */
    private static final String DEFAULT_NAME =
        ToolkitResources.getString("LOCATION_EXT.DEFAULT_CATEGORY_NAME");

    private String name;
    private boolean viewed;
    private boolean fake = false;
    
    /**
     * Creates new selectable category with its initial
     * state displayed.
     */
    public SelectableCategory(String name, boolean viewed) {
        // A null name is replaced by DEFAULT_NAME and marks the category fake; new
        // SelectableCategory(null, true) is fake, viewed and named DEFAULT_NAME.
        if (name == null) { 
            fake = true;
            this.name = DEFAULT_NAME;
        } else {
            this.name = name;
        }
        this.viewed = viewed;
    }

    /**
     * Overriden equals
     */
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof SelectableCategory)) {
            return false;
        }
        SelectableCategory other = (SelectableCategory) object;
        // The viewed and fake flags play no part, so a fake category equals a real one with the
        // same name.
        return other.getName().equals(name);
    }

    public boolean isViewed() {
        return viewed;
    }

    public boolean isFake() { 
        return fake;
    }

    public String getName() { 
        return name; 
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String toString() {
        return name;
    }
}
