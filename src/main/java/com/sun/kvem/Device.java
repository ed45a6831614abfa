package com.sun.kvem;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** 
 * A static class that represents the currently emulated device. The names
 * of the properties describing the device are defined here.
 */
public class Device {
    public static final String KVM_EXECUTABLE_PATH = "kvm.executable.path";
    /*
     * If set, the vm is started as a library.
     */
    public static final String KVM_USE_LIBRARY = "kvm.use_library";

    public static final String BASE_IMAGE = "default_image";
    public static final String PRESSED_IMAGE = "pressed_buttons_image";
    public static final String HIGHLIGHTED_IMAGE = "highlighted_image";

    public static final String INDICATOR_ICON = "netindicator.image";
    public static final String INDICATOR_LOCATION = "netindicator.bounds";

    public static final String WEBEMUL_ENABLED = "kvem.webemulator";
    public static final String WEBEMUL_FRAME_ALIGNMENT = "kvem.webemulator.frame.alignment";
    public static final String WEBEMUL_FRAME_TITLE = "kvem.webemulator.frame.title";

    public static final String FACE_X = "screen.x";
    public static final String FACE_Y = "screen.y";
    public static final String FACE_WIDTH = "screen.width";
    public static final String FACE_HEIGHT = "screen.height";

    public static final String PIXEL_RATIO_X = "screenPixelRatio.x";
    public static final String PIXEL_RATIO_Y = "screenPixelRatio.y";

    public static final String COLOR_COUNT = "colorCount";
    public static final String ALPHA_COUNT = "alphaLevelCount";

    public static final String COLOR = "isColor";
    public static final String BACKGROUND_COLOR = "screenBGColor";
    public static final String BORDER_COLOR = "screenBorderColor";
    public static final String GAMMA = "gamma";
    public static final String SCALE = "scale";

    public static final String DISPLAY_X = "screenPaintableRegion.x";
    public static final String DISPLAY_Y = "screenPaintableRegion.y";
    public static final String DISPLAY_WIDTH = "screenPaintableRegion.width";
    public static final String DISPLAY_HEIGHT = "screenPaintableRegion.height";
    
    public static final String DISPLAY_DOUBLEBUFFER = "screenDoubleBuffer";

    public static final String KEY_REPEAT_EVENTS = "keyRepeatEvents";
    public static final String SCREEN_PRIMLATENCY = "screen.graphicsLatency";  
    public static final String SCREEN_PRIMLATENCY_MAX = "screen.maxGraphicsLatency";   

    public static final String DISPLAY_REFRESH_MODE = "screen.refresh.mode";
    public static final String DISPLAY_REFRESH_RATE = "screen.refresh.rate";
    public static final String DISPLAY_REFRESH_RATE_RANGE = 
        "screen.refresh.rateRange";

    public static final String VM_SPEED_ENABLE = "vmspeed.enableEmulation";
    public static final String VM_SPEED = "vmspeed.bytecodespermilli";
    public static final String RMS_SPEED_ENABLE = "rmsspeed.enableEmulation";
    public static final String RMS_SPEED = "rmsspeed.bytecodespermilli";
    public static final String VM_SPEED_RANGE = "vmspeed.range";

    public static final String NETWORK_SPEED_ENABLE = 
        "netspeed.enableSpeedEmulation";
    public static final String NETWORK_SPEED = "netspeed.bitpersecond";
    public static final String NETWORK_PRIMLATENCY_MAX = "netspeed.maxNetLatency";
    /**
     * Selectable values for NETWORK_SPEED, as strings in ascending order.
     */
    public static final String netSpeedList[] = { "1200",   "2400",  "9600",
        "14400",  "19200", "28800",
        "33600",  "56000", "112000"
    };

    // These properties are used to know if a soft button is displayed
    // on the device.
    public static final String SOFT_BUTTON_COUNT = "softbutton.count";
    public static final String SOFT_BUTTON_PREFIX = "softbutton.";

    public static final String FONT_IMAGE   = "font_image";
    public static final String FONT_ASCII_PREFIX = "ascii_x-";
    public static final String FONT_HEIGHT  = "font_height";
    public static final String FONT_ASCENT  = "font_ascent";
    public static final String FONT_DESCENT = "font_descent";
    public static final String FONT_LEADING = "font_leading"; 
    public static final String TOUCH_SCREEN = "touch_screen";
    
    public static final String FONT_PREFIX = "font.";
    public static final String FONT_SOFT_BUTTON = "softButton";
    public static final String FONT_UNDERLINE_WIDTH_SUF = ".underline.width";
    public static final String FONT_UNDERLINE_OFFSET_SUF = ".underline.offset";
    public static final String FONT_UNDERLINE_ENABLED_SUF = ".underline.enabled";
    public static final String ICON_PREFIX = "icon.";
    
    public static final String SUPPORTED_ENCODINGS = "microedition.encoding.supported";
        
    public static final String ENABLE_ALPHA_COMPOSITING = "enableAlphaChannel";

    // Used to disable one or more protocols.
    public static final String DISABLE_PROTOCOLS = "disable.protocols";

    public static final String MICROEDITION_PLATFORM = "microedition.platform";

    // Source file location for the camera.
    public static final String CAMERA_SRC_FILE = "camera.src.file";
    
    /**
     * Until setProperties is called, the JVM system properties serve as the device properties, so
     * setProperty then writes system properties.
     */
    private static Properties properties = System.getProperties();

    private static final Debug debug = Debug.create(Device.class);

    /** Sets the properties used to configure the device. */
    public static void setProperties(Properties properties) {
        // Replaces the whole set. Later lookups, including getResource and propertyKeys, read only
        // the new object.
        Device.properties = properties;
    }

    /** 
     * Sets the property <code>name</code> to <code>value</code>.
     *
     * @param name the property name to set the value on
     * @param value the value of the property
     */
    public static void setProperty(String name, String value) {
        getProperties().setProperty(name, value);
    }

    /** Returns the properties used to configure the device. */
    public static Properties getProperties() {
        return properties;
    }

    /**     
     * Returns the value of the property <code>name</code>. If this property
     * is not specified in the device properties, or by using the -Dprop=value
     * option in the command line, this method returns null.
     *
     * @param name the property to retrieve the value for
     */
    public static String getProperty(String name) {
        return getPropertyImpl(name, null);
    }

    /**
     * Maps an identifier such as "Device.COLOR_COUNT" to the value of that public static field,
     * here "colorCount". The prefixes "Device." and "ProfileConfiguration." resolve to fixed
     * classes. Any other identifier must be a fully qualified class name, a dot, and a field name.
     * Returns null if the class or field is not found or the field is not public static.
     */
    private static String getPropertyNameFromIdentifier(String identifierName) {
        Field field = null;
        String cl;
        int i;
        String result = null;

        // An identifier with no dot gives i = -1, and the substring call below then throws.
        i = identifierName.lastIndexOf('.');
        if (identifierName.startsWith("ProfileConfiguration."))
            cl = "com.sun.kvem.environment.ProfileConfiguration";
        else if (identifierName.startsWith("Device."))
            cl = "com.sun.kvem.Device";
        else
            cl = identifierName.substring(0, i);
            
        try {
            // getField finds only public fields, so a non-public name ends in NoSuchFieldException
            // rather than in the warning below.
            field = Class.forName(cl).getField(identifierName.substring(i+1));
            int mods = field.getModifiers();
            if (Modifier.isPublic(mods) && Modifier.isStatic(mods)) {
                // A null receiver is enough because the field is static.
                result = field.get(null).toString();
            } else {
                Debug.warning("The identifier " + identifierName + " is not public static.");
            }
        } catch (ClassNotFoundException e) {
            debug.exception(1, e);
        } catch (NoSuchFieldException e) {
            debug.exception(1, e);
        } catch (IllegalAccessException e) {
            debug.exception(1, e);
        }

        return result;
    }

    /** Returns the value of the property from the given identifier. The 
     *  <code>identifierName</code> is the full class name and the name of 
     *  the field.
     */
    public static String getPropertyByIdentifier(String identifierName) {
        String propertyName = getPropertyNameFromIdentifier(identifierName);
        // Once the name is resolved, lookup follows the same order as getProperty.
        return propertyName == null ? (String)null : getProperty(propertyName);
    }

    /** Set the value of the property from the given identifier. The 
     *  <code>identifierName</code> is the full class name and the name of 
     *  the field.
     */
    public static void setPropertyByIdentifier(String identifierName, 
                                               String value) {
        String propertyName = getPropertyNameFromIdentifier(identifierName);
        if (propertyName != null)
            setProperty(propertyName, value);
    }
    
    /**
     * Returns the value of the property <code>name</code> or <code>defaultValue
     * </code> if the property is not specified.
     *
     * @param name the property to retrieve the value for
     * @param defaultValue is the value of the property if not specified
     */
    public static String getProperty(String name, String defaultValue) {
        return getPropertyImpl(name, defaultValue);
    }

    /** 
     * Returns the value of a property, falling back to the J2SE System
     * property. Returns <code>null</code> if the property is not specified.
     */
    public static String getJ2SEProperty(String name) {
        return getPropertyImpl(name, null);
    }

    /**
     * Lookup order is device properties, then the JVM system property, then defaultValue. While
     * the device properties are the system properties, the first two coincide.
     */
    private static String getPropertyImpl(String name, /*nullable*/String defaultValue) {
        String sysprop = System.getProperty(name, defaultValue);
        return properties.getProperty(name, sysprop);
    }

    /**
     * Gets a property value as an integer.
     *
     * @param name the property name
     * @param defaultValue returned if the property is not specified
     * @returns the integer value or <code>defaultValue</code>
     */
    public static int getIntegerProperty(String name, int defaultValue) {
        // Integer.decode accepts decimal, hex ("0x1F", "#1F") and octal ("017"). Other text throws
        // NumberFormatException, while missing or empty values give defaultValue.
        String value = getProperty(name);
        return (value == null || "".equals(value))
            ? defaultValue
            : Integer.decode(value.trim()).intValue();
    }

    /**
     * Gets a property value as a boolean.
     *
     * @param name the property name
     * @param defaultValue returned if the property is not specified
     * @returns the boolean value or <code>defaultValue</code>
     */
    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        // Only "true" in any letter case is true. Any other non-empty text yields false, not
        // defaultValue.
        String value = getProperty(name);
        return (value == null || "".equals(value))
            ? defaultValue
            : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * Searches the keys of the device properties only, and the result has no fixed order.
     */
    public static Enumeration propertyKeys(String prefix) {
        Vector keys = new Vector();
        Enumeration phoneKeys = properties.keys();
        while (phoneKeys.hasMoreElements()) {
            String key = (String)phoneKeys.nextElement();
            if (key.startsWith(prefix))
                keys.addElement(key);
        }
        return keys.elements();
    }
    
    /** Returns a URL to a resource. */
    public static URL getResource(String name) {
        // Unlike getProperty, this reads the device properties only, with no system property
        // fallback.
        String path = properties.getProperty(name);
        if (path == null) {
            debug.println(2, 
                          "There is no property named {0} that identifies a resource",
                          name);
            return null;
        } else {
            debug.println(2, 
                          "Looking for resource {0} identified by {1}",
                          path, name);
            return DevicePropertyManager.getResource(properties, path);
        }
    }
    
    /** Returns <code>Properties</code> retrieved from a resource. */
    public static Properties getPropertiesResource(String name)
        throws IOException
    {
        // Returns null when no such property exists. Read errors surface as the IOException
        // declared here.
        String path = properties.getProperty(name);
        return path != null 
            ? DevicePropertyManager.getPropertiesResource(properties, path)
            : null;
    }
}
