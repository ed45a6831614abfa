/*
 * Access to the toolkit's localized strings, formatted messages and image icons. getBundle loads
 * the I18N bundle once, through a class loader over the lib directory, with a locale taken from
 * the wtk.locale property; getString and the format overloads read from it, and getIcon loads
 * images from lib/images and caches them by key.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;

import java.awt.MediaTracker;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ToolkitResources {
    private static final Debug debug = Debug.create(ToolkitResources.class);
    
    private static ResourceBundle bundle;

    public static synchronized ResourceBundle getBundle() {
        // The default locale is saved because the English branch changes it; it is put back only
        // when the bundle loads.
        Locale oldLocale = Locale.getDefault();
        if(bundle == null) {
            Locale locale = Locale.getDefault();
            String localeResources = Resources.getResources().getProperty("wtk.locale");
            if (localeResources != null) {
                debug.println(2, "wtk.locale = {0}", localeResources);
                // The value is split on '-': "de-DE" gives language de and country DE, and a third
                // part becomes the variant.
                StringTokenizer st =
                        new StringTokenizer(localeResources, "-");
                String language = st.nextToken();
                if (!language.equals("en")) {
                    if (!st.hasMoreTokens()) {
                        locale = new Locale(language);
                    } else {
                        String country = st.nextToken();
                        if (!st.hasMoreTokens()) {
                            locale = new Locale(language, country);
                        } else {
                            String variant = st.nextToken();
                            locale = new Locale(language, country, variant);
                        }
                    }
                } else {
                    // For English the JVM default itself becomes en_US, so the bundle lookup and
                    // its default-locale fallback both use en_US.
                    Locale.setDefault(new Locale("en", "US"));
                    locale = Locale.getDefault();
                }
            }
            debug.println(1, "Toolkit locale is {0}", locale);
            ClassLoader cl = PathUtils.createClassLoader(new String[] {ToolkitDirs.LIB});
            try {
                bundle = ResourceBundle.getBundle("I18N", locale, cl);
                Locale.setDefault(oldLocale);
            }catch (MissingResourceException mre) {
                debug.warning("Toolbar resources not found");
            }
        }
        return bundle;
    }

    /**
     * Sets the text of the button.
     */
    public static void setLocalizedText(AbstractButton button, String text) {
        button.setText(text);
    }

    /**
     * A missing key is logged and the key itself is returned, so the caller still gets displayable
     * text.
     */
    public static String getString(String key){
        try {
            return getBundle().getString(key);
        } catch (MissingResourceException e) {
            debug.warning("Couldn't find text for resource " + key);
            return key;
        }
    }

    // Cache image icons
    private static Map<String, Icon> iconCache =
        new HashMap<String, Icon>(255);

    /**
     * Only images whose load status is MediaTracker.COMPLETE are cached; a failed load returns
     * null and is tried again on the next call.
     */
    public static Icon getIcon(String key) {
        Icon icon = iconCache.get(key);
        if (icon == null) {
            String location = ToolkitDirs.LIB + "images" + File.separator + key;
            icon = new ImageIcon(location);
            ImageIcon img = (ImageIcon)icon;
            int imageStatus = img.getImageLoadStatus();
            if(imageStatus != MediaTracker.COMPLETE){
                debug.error("Can't load image \"" + location + "\" status=" + imageStatus);
                return null;
            }
            iconCache.put(key, icon);
        }
        return icon;
    }

    /**
     * A missing key is not caught here and propagates as MissingResourceException; only formatting
     * errors fall back to the raw pattern.
     */
    public static String format(String key, Object [] arguments){
        String message = getBundle().getString(key);
        try{
            return MessageFormat.format(message, arguments);
        }catch(Exception e){
            debug.warning("Couldn't format resource " + key);
            debug.println(1,
                    "text = {0}, args = {1}", message, arguments);
            return message;
        }
    }

    public static String format(String key, Object arg0){
        return format(key, new Object [] {arg0});
    }

    /**
     * The int goes in as a String, so MessageFormat applies no number grouping: 1234 prints as
     * 1234, not 1,234.
     */
    public static String format(String key, int arg0){
        return format(key, new String [] {String.valueOf(arg0)});
    }
    
    private static final String [] nullaryArray = new String[0];

    /**
     * The pattern still passes through MessageFormat, so its quoting rules apply: two single
     * quotes become one.
     */
    public static String format(String key){
        return format(key, nullaryArray);
    }
}
