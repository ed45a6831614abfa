/*
 * Holds one landmark store's file name, display name and list of selectable categories. A null
 * file name marks the default store and gives it the display name taken from the toolkit
 * resources. setName derives the name from the file name whenever either changes. The category
 * list always begins with a placeholder category with no name, which toArray turns into an empty
 * string.
 */
package com.sun.kvem.location.ui.lmsmanager.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.location.ui.lmsmanager.category.SelectableCategory;
import com.sun.kvem.util.ToolkitResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p> This class is an in-memory representation of a JSR 179
 *   landmark store.</p>
 */
public class LandmarkStore {
    private static Debug debug = Debug.create(LandmarkStore.class);

    private static final String DEFAULT_STORE_NAME = ToolkitResources.getString("LOCATION_EXT.DEFAULT_LANDMARK_STORE_NAME"); //NOI18N
    private String name;
    /**
     * <p> This represents the file name on disk where the parameterized store is
     *   located.</p>
     */
    private String filename;
    /**
     * Returned live by getCategories, so callers that change that list change the store.
     */
    private java.util.List categories = new ArrayList();

    /**
     * A null filename yields the default store; categoryNames must not be null, and its entries
     * are added in order after the placeholder.
     */
    public LandmarkStore(String filename, String[] categoryNames) {
        this.filename = filename;
        setName(filename);

        // add the fake empty category
        categories.add(new SelectableCategory(null, false));
        debug.println(3, "Creating Landmark store " + getName()); // NOI18N
        debug.println(3, "with categories:"); // NOI18N
        
        for (int i = 0; i < categoryNames.length; i ++) {
            categories.add(new SelectableCategory(categoryNames[i], false));
            debug.println(3, "+++ " + categoryNames[i]); // NOI18N
        }
    }

    private void setName(String storeName) {
        this.name = (storeName == null ? DEFAULT_STORE_NAME : storeName);
        
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }
    /**
     * <p> This method returns <i>true</i> if the store is the default store.</p>
     * 
     * @return  boolean
     */
    public boolean isDefault() {
        return filename == null;
    }

    public void setFilename(String filename) {
        this.filename = filename;
        setName(filename);
    }
    
    /**
     * Sets both the file name and the display name to newName; passing null turns the store into
     * the default one.
     */
    public void rename(String newName) {
        setFilename(newName);
        setName(newName);
    }
    
    public java.util.List getCategories() {
        return categories;
    }

    /**
     * Returns a new list, in store order, of the categories whose isViewed is true, which may
     * include the placeholder.
     */
    public java.util.List getViewedCategories() {
        java.util.List viewed = new ArrayList();
        SelectableCategory sc = null;
        for (Iterator i = categories.iterator(); i.hasNext(); ) {
            sc = (SelectableCategory)i.next();
            if (sc.isViewed()) {
                viewed.add(sc);
            }
        }
        return viewed;
    }

    /**
     * Every element must be a SelectableCategory or the cast throws; for a placeholder plus
     * "Parks" the result is {"", "Parks"}.
     */
    public static String[] toArray(java.util.List list) {
        String arr[] = new String[list.size()];
        SelectableCategory sc = null;
        int index = 0;
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            sc = (SelectableCategory)i.next();
            arr[index ++] = (sc.isFake() ? "" : sc.getName()); // NOI18N
        }
        return arr;
    }

    public void addCategory(SelectableCategory category) {
        debug.println(3, "Adding category: " + category.getName()); // NOI18N
        categories.add(category);
    }    
        
    public void removeCategory(SelectableCategory category) {
        debug.println(3, "Removing category: " + category.getName()); // NOI18N
        // Removes the first element that List.remove finds equal to the argument; nothing happens
        // if none matches.
        categories.remove(category);
        
    }
    
    public String toString() {
        return name;
    }
}
