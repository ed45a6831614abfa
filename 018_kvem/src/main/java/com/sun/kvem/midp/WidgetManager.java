/*
 * Holds the names of the current screen widget and focused item, and tells registered listeners
 * whenever setWidget reports a change. setWidget forwards to the single instance. Its synchronized
 * setCurrent calls each listener with the old and new names before storing the new ones.
 */
package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WidgetManager {

    static Class widgetManagerClass;
    private static final Debug debug =
            Debug.create(widgetManagerClass == null ?
                (widgetManagerClass = loadClass("com.sun.kvem.midp.WidgetManager")) :
                widgetManagerClass); 
    public static final String CANVAS = "Canvas";
    public static final String TEXTBOX = "TextBox";
    public static final String TEXTFIELD = "TextField";
    
    private static final WidgetManager instance = new WidgetManager();
    
    /**
     * Both names start as "None", so the first notification gives listeners a non-null old name.
     */
    private String currentWidget = "None";
    private String currentItem = "None";
    
    private List listeners;

    private WidgetManager() {
        listeners = new ArrayList();
    }

    public static WidgetManager getInstance() {
        return instance;
    }

    public static int setWidget(String widget, String item) {
        debug.println(2, "Changed widget to {0}, item to {1}", widget, item);
        instance.setCurrent(widget, item);
        return 0;
    }

    /**
     * Listeners run while this instance is locked and before the fields change, so the fields
     * still hold the previous names. A listener must not add or remove listeners from inside
     * widgetChanged, since the list is being iterated.
     */
    private synchronized void setCurrent(String w, String i) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            Listener l = (Listener)iter.next();
            l.widgetChanged(currentWidget, w, currentItem, i);
        }
        currentWidget = w;
        currentItem = i;
    }

    public synchronized void addListener(Listener l) {
        listeners.add(l);
    }

    public synchronized void removeListener(Listener l) {
        listeners.remove(l);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
        }
    }

    public interface Listener {
        void widgetChanged(String oldWidget, String newWidget, 
                           String oldItem, String newItem);
    }

}
