package com.sun.kvem;

import com.sun.kvem.environment.DevicePropertyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Defines constants for required device properties, as well as methods
 * to retrieve those constants.
 *
 * The goal of this class is to centralize the names of
 * regularly requested properties to avoid
 * doing it each time with string literals. 
 */

public class Device {

    /**
     * This property enables double buffering on platforms that
     * support it. 
     */
    public static final String DISPLAY_DOUBLEBUFFER 
            = "screenDoubleBuffer";

    /**
     * Horizontal pixel ratio. 
     * Screen pixel ratio is defined as the width of a 
     * pixel divided by the height of a pixel.
     */
    public static final String PIXEL_RATIO_X
            = "screenPixelRatio.x";

    /**
     * Vertical pixel ratio. 
     * Screen pixel ratio is defined as the width of a 
     * pixel, divided by the height of a pixel.
     */
    public static final String PIXEL_RATIO_Y
            = "screenPixelRatio.y";

    /**
     * Scale factor. 
     * To increase/decrease the size of the device, you can scale
     * the width/height by a factor.
     */
    public static final String SCALE
        = "scale";

    public static final String VM_SPEED_ENABLE
            = "vmspeed.enableEmulation";
    public static final String VM_SPEED
            = "vmspeed.bytecodespermilli";

    public static final String RMS_SPEED_ENABLE
            = "rmsspeed.enableEmulation";
    public static final String RMS_SPEED
            = "rmsspeed.bytecodespermilli";

    public static final String VM_SPEED_RANGE
            = "vmspeed.range";

    public static final String NETWORK_SPEED_ENABLE
            = "netspeed.enableSpeedEmulation";
    public static final String NETWORK_SPEED
            = "netspeed.bitpersecond";
    public static final String NETWORK_PRIMLATENCY_MAX
            = "netspeed.maxNetLatency";

    public static final String SOFT_BUTTON_COUNT
            = "softbutton.count";

    public static final String TOUCH_SCREEN
            = "touch_screen";

    /**
     * Name of the property listing the encodings supported by the device.
     */
    public static final String SUPPORTED_ENCODINGS
            = "microedition.encoding.supported";

    public static final String ENABLE_ALPHA_COMPOSITING
             = "enableAlphaChannel";

    /**
     * Starts as the live system properties object, so until setProperties is called, a device
     * lookup and its system fallback read the same map. setProperties swaps the reference, so
     * later changes to the passed object stay visible here.
     */
    private static Properties properties = System.getProperties();
    private static final Logger LOGGER = Logger.getLogger(Device.class);

    static public void setProperties(Properties newProperties){
        properties = newProperties;
    }

    public static Properties getProperties() {
        return properties;
    }

    /**
     * Look for a device property.  If not found, look for a System
     * property with the same name.
     * @param key The property name to lookup.
     * @return The property. */
    public static String getProperty(String key) {
        return getPropertyImpl(key, null);
    }

    /**
     * Maps an identifier such as "Device.SCALE" to the value of that public static field, here
     * "scale". The "ProfileConfiguration." and "Device." prefixes name fixed classes. Otherwise
     * everything before the last dot must be a fully qualified class name, so the identifier must
     * contain a dot. Lookup failures are logged and yield null.
     */
    private static String getPropertyNameFromIdentifier(String mId) {
        String propName = null;
        String className = null;
        Object result = null;
        int i = mId.lastIndexOf('.');
        if (mId.startsWith("ProfileConfiguration.")) {
            className = "com.sun.kvem.environment.ProfileConfiguration";
        } else if (mId.startsWith("Device.")) {
            className = "com.sun.kvem.Device";
        } else {
            className = mId.substring(0, i);
        }
        try {
            Class  clazz = Class.forName(className);
            Field  field = clazz.getField(mId.substring(i + 1));
            int    mod = field.getModifiers();

            if (Modifier.isPublic(mod) && Modifier.isStatic(mod)) {
                propName = field.get(null).toString();
            } else {
                LOGGER.warn("The identifier " + mId + " is not public static.");
            }
        } catch (ClassNotFoundException e) {
            LOGGER.warn(e);
        } catch (NoSuchFieldException e) {
            LOGGER.warn(e);
        } catch (IllegalAccessException e) {
            LOGGER.warn(e);
        }
        return propName;
    }

    /**
     * Looks up a property by the name of the constant holding its key.
     *
     * @param mId The name of a constant
     * @return The property
     * @see #getProperty(String) */
    public static String getPropertyByIdentifier(String mId) {
        String propName = getPropertyNameFromIdentifier(mId);
        // An identifier that cannot be resolved returns null without consulting any property.
        return (propName != null)? getProperty(propName): null;
    }

    /**
     * Look for a device property: if not found, look for
     * the J2SE property.
     *
     * @param key the property key
     * @return the property value
     */
    public static String getJ2SEProperty(String key) {
        return getPropertyImpl(key, null);
    }

    public static String getProperty(String key, String def) {
        return getPropertyImpl(key, def);
    }

    private static String getPropertyImpl(String key, String def) {
        // Read the J2SE system property.
        String value = System.getProperty(key, def);
        // The order of the next statement is important. The device
        // properties have precedence on the J2SE system properties:
        // if the property is defined in the device properties, it will
        // be used; else, we'll use the J2SE property.
        return properties.getProperty(key, value); 
    }

    /**
     * Returns an integer value for a given property.
     *
     * @param key the property name
     * @param def the default value
     * @return the integer value of the property
     */
    public static int getIntegerProperty(String key, int def) {
        // Integer.decode accepts hex and octal forms: "0x1F" gives 31 and "010" gives 8. An empty
        // or absent value returns def, but a non-numeric one throws NumberFormatException instead
        // of falling back.
        String value = getProperty(key);
        if ( value != null && !"".equals(value)) {
            return Integer.decode(value.trim()).intValue();
        }
        return def;
    }

    /**
     * Returns a boolean value for a given property.
     *
     * @param key the property name
     * @param def the default value
     * @return the boolean value of the property
     */
    public static boolean getBooleanProperty(String key, boolean def) {
        // Only "true", in any letter case, gives true. Any other non-empty text gives false rather
        // than def.
        String value = getProperty(key);
        if ( value != null && !"".equals(value)) {
            return Boolean.valueOf(value.trim()).booleanValue();
        }
        return def;
    }

    /**
     * Returns all property keys with a given prefix.
     * This method can be used to access an array of properties.
     * @param keyPrefix the prefix of a set of properties
     * @return a enumeration all keys starting with the specified prefix
     */
    public static Enumeration propertyKeys(String keyPrefix) {
        // Lists only keys stored directly in the device properties. System properties are not
        // included unless both are the same object, and neither are defaults of the Properties
        // object. Order is unspecified, and every key must be a String.
        Vector v = new Vector();
        Enumeration e = properties.keys();
        while ( e.hasMoreElements() ) {
            String key = (String)e.nextElement();
            if (key.startsWith(keyPrefix) ) {
                v.addElement(key);
            }
        }
        return v.elements();
    }

    /** 
     * Retrieve the resource named by a property.
     * @return the URL; null if the property is not found.
     */
    public static URL getResource(String key) {
        // Unlike getProperty, there is no system-property fallback. The value is resolved against
        // DEVICE_PATH of the current device properties.
        String file = properties.getProperty(key);
        if (file != null) {
        	LOGGER.warn("Looking for resource " + file + " identified by " + key);
            return DevicePropertyManager.getResource(properties, file);
        } else {
            LOGGER.warn("There is no property named " + key + " that identifies a resource");
            return null;
        }
    }
    
    public static Properties getPropertiesResource(String key)
        throws IOException {
        // Returns null when the key is absent. Errors reading the named resource propagate as
        // IOException.
        String file = properties.getProperty(key);
        if (file == null) {
            return null;
        } else {
            return DevicePropertyManager.getPropertiesResource(properties,file);
        }
    }
    
}
