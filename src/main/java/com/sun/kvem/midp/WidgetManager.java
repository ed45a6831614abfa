package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages state of displayed widgets
 */
public class WidgetManager {

    private static final Debug debug = Debug.create(WidgetManager.class);
    
    /** define constants used in verifying the widget operations */
    public static final String CANVAS = "Canvas";  //NOI18N
    public static final String TEXTBOX = "TextBox";  //NOI18N
    public static final String ALERT = "Alert";  //NOI18N
    public static final String TEXTFIELD = "TextField";  //NOI18N
    public static final String STRINGITEM = "StringItem";  //NOI18N

    /**
     * Eager singleton; setWidget is static so the native side can call it without fetching the
     * instance.
     */
    private static final WidgetManager instance = new WidgetManager();
    
    /**
     * "None" is the previous widget and item passed to listeners on the first change, so they
     * never see null for those.
     */
    private String currentWidget = "None";  //NOI18N
    private String currentItem = "None";  //NOI18N
    
    
    private List listeners = new ArrayList();
    
    private WidgetManager() {
    }
    
    public static WidgetManager getInstance() {
        return instance;
    }
    
    /**
     * Handle widget changed event
     * @param widget widget name
     * @param item item name
     * @return always 0
     */
    public static int setWidget(String widget, String item) {
        debug.println(2, "Changed widget to {0}, item to {1}",
                widget, item);
        
        instance.setCurrent(widget, item);
        return 0;
    }
    
    /**
     * Set current displayed widget
     * 
     * @param widget widget name
     * @param item item name
     */
    private synchronized void setCurrent(final String widget,
            final String item) {
        // Listeners run while this object is locked and before the fields change, so they still
        // see the old values as prev*; a listener that calls add or remove here gets
        // ConcurrentModificationException.
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            final Listener listener = (Listener)it.next();
            listener.widgetChanged(currentWidget, widget, currentItem, item);
        }
        
        currentWidget = widget;
        currentItem = item;
    }
    
    /**
     * Add a widget listener.
     * 
     * @param l listener to add
     */
    public synchronized void addListener(final Listener l) {
        listeners.add(l);
    }
    
    /**
     * Remove a widget listener.
     * 
     * @param l listener to remove
     */
    public synchronized void removeListener(final Listener l) {
        listeners.remove(l);
    }
    


    /**
     * A class which can listen to changes in widgets
     */
    public interface Listener {
        /**
         * Called when a managed widget changes
         * 
         * @param prevWidget old widget name
         * @param currentWidget new widget name
         * @param prevItem old item name
         * @param currentItem new item name
         */
        void widgetChanged(String prevWidget, String currentWidget,
                String prevItem, String currentItem);
    }
}
