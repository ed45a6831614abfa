/*
 * Supplies JavaBeans introspection metadata for ProfileConfiguration. Static initializers build
 * the property and event descriptor arrays once, when the class loads, and the getters return
 * those shared arrays. Property descriptors come from parallel arrays of names, display names,
 * descriptions, getters, setters and editors that share an index. The single event set binds
 * property change listeners through the add and remove listener methods. getIcon maps each
 * BeanInfo icon type to its own name field and image field.
 */
package com.sun.kvem.environment;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.beans.SimpleBeanInfo;

/**
* BeanInfo for the ProfileConfiguration class.
*/
public class ProfileConfigurationBeanInfo
    extends SimpleBeanInfo {


    /**
     * Entry i of each of these parallel arrays describes property i, so every array must be at
     * least as long as names.
     */
    private static String[] names = {};
    private static String[] displayNames = {};
    private static String[] descriptions = {};
    private static String[] getters = {};
    private static String[] setters = {};
    private static Class[] propertyEditors = {};

    /**
     * This is sized from names when the class initializes; with names empty it has length zero, so
     * the property loop below never runs.
     */
    private static PropertyDescriptor[] properties = 
        new PropertyDescriptor[names.length];

    private static EventSetDescriptor[] eventSets
    //See initializer below
    ;

    private static Image iconColor16 = null;
    private static Image iconColor32 = null;
    private static Image iconMono16 = null;
    private static Image iconMono32 = null;
    private static String iconNameC16 = null;
    private static String iconNameC32 = null;
    private static String iconNameM16 = null;
    private static String iconNameM32 = null;

    /**
     * A value of -1 is the BeanInfo convention for having no default property or event.
     */
    private static int defaultPropertyIndex = -1;
    private static int defaultEventIndex = -1;

    /**
     * Both Class fields are filled on first use by the conditional expressions below, so later
     * uses skip the class lookup.
     */
    static Class propertyChangeListenerClass;
    static Class configurationClass;

    /**
     * Offers the device list from ProfileEnvironment as a fixed set of tags, so a bean editor can
     * show a choice of devices instead of free text.
     */
    public static class DevicePropertyEditor 
	extends PropertyEditorSupport {
	
        public String[] getTags() {
            return ProfileEnvironment.getDeviceList();
        }
    }

    static {

	// An IntrospectionException stops the loop, leaving the failing entry and any later entries
	// null in the returned array.
	try {
    	    // Each descriptor binds the named getter and setter on ProfileConfiguration; an editor
    	    // class is set only where one is listed.
    	    for (int i=0; i < properties.length; i++) {
		properties[i] = new PropertyDescriptor(names[i], 
						   configurationClass != null ? 
						   configurationClass : 
						   (configurationClass = classForName("com.sun.kvem.environment.ProfileConfiguration")), 
                                                   getters[i],
						   setters[i]
						   );
	        properties[i].setDisplayName(displayNames[i]);
	        properties[i].setShortDescription(descriptions[i]);
		if (propertyEditors[i] != null) {
		    properties[i].setPropertyEditorClass(propertyEditors[i]);
		}
	    }
        } catch (IntrospectionException ie) {}
    }

    /**
     * Returns null when introspection fails, and eventSets then holds a single null element.
     */
    private static  EventSetDescriptor createPropertyChangeEventDescriptor() {
	try {
	    return new EventSetDescriptor(configurationClass != null ? 
					  configurationClass : 
					  (configurationClass = classForName("com.sun.kvem.environment.ProfileConfiguration")), 
					  "propertyChangeListener",
					  propertyChangeListenerClass != null ? 
					  propertyChangeListenerClass 
					  : (propertyChangeListenerClass = classForName("java.beans.PropertyChangeListener")),
					  new String[] {},
					  "addPropertyChangeListener",
					  "removePropertyChangeListener"
					  );
	} catch (IntrospectionException ie) {
	    return null;
	}
    }

    static {
	// Static blocks run in source order, so configurationClass may already be cached here by the
	// earlier block.
	eventSets = new EventSetDescriptor[] { createPropertyChangeEventDescriptor() };
    }

    /**
     * @return the property descriptors for the bean
     **/
    public PropertyDescriptor[] getPropertyDescriptors() {
      return properties;
    }
	 
    public EventSetDescriptor[] getEventSetDescriptors() {
	return eventSets;
    }

    public int getDefaultPropertyIndex() {
	return defaultPropertyIndex;
    }

    public int getDefaultEventIndex() {
	return defaultPropertyIndex;
    }


    /** Returns an icon for the component.
     * This method can return different icons if it has
     * fancy icons, but in general if a resource is
     * not available it should return null.
     * @param iconType is one of
     * ICON_COLOR_16x16,
     * ICON_COLOR_32x32,
     * ICON_MONO_16x16,
     * ICON_MONO_32x32
     */
    public Image getIcon(int iconType) {

	// Each case returns null when no icon name is set; otherwise it returns the image held in that
	// case's field.
	switch (iconType) {
	case BeanInfo.ICON_COLOR_16x16 :
	    if (iconNameC16 == null)
	        return null;
	    if (iconColor16 == null) {
		iconColor16 = loadImage(iconNameC16);
	    }
	   
	    return iconColor16;
	
	case BeanInfo.ICON_COLOR_32x32 :
            if (iconNameC32 == null)
                return null;
            if (iconColor32 == null) {
                iconColor32 = loadImage(iconNameC32);
            }
	    return iconColor32;
	
	case BeanInfo.ICON_MONO_16x16 :
	    if (iconNameM16 == null)
	        return null;
	    if (iconMono16 == null) {
		iconMono16 = loadImage(iconNameM16);
	    }
	    return iconMono16;
	
	case BeanInfo.ICON_MONO_32x32:
	    if (iconNameM32 == null)
	        return null;
	    if (iconNameM32 == null) {
		iconMono32 = loadImage(iconNameM32);
	    }
	    return iconMono32;
	
	default : 
	    return null; 
	}
    }

    /**
     * Wraps a missing class in NoClassDefFoundError, an unchecked error, so the static
     * initializers can call this without handling ClassNotFoundException.
     */
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException cnfe) {
	    throw new NoClassDefFoundError(cnfe.getMessage());
	}
    }

}
