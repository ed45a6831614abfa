/*
 * Loads the toolkit's localized text bundle, picks its locale from the wtk.locale setting, and
 * turns keys into display strings. getString and every format overload go through getBundle, which
 * caches the bundle in a static field under the class lock. getString falls back to the key itself
 * when the bundle has no text for it, while format runs the text through MessageFormat.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ToolkitResources {

    static Class toolkitResourcesClass;
    private static final Debug debug = 
            Debug.create((toolkitResourcesClass != null) ?
                         toolkitResourcesClass :
                         (toolkitResourcesClass = classForName("com.sun.kvem.util.ToolkitResources")));
    private static ResourceBundle bundle;
    private static final String[] nullaryArray = new String[0];

    public static synchronized ResourceBundle getBundle() {
        Locale defLocale = Locale.getDefault();

        // Only a successful load is cached: if the bundle is missing, it stays null and the next
        // call repeats the whole lookup.
        if (bundle == null) {
            Locale locale = Locale.getDefault();
            String localeString =
                    Resources.getResources().getProperty("wtk.locale");
                    
            if (localeString != null) {
                debug.println(2, "wtk.locale = {0}", localeString);
                
                // The setting is split on hyphens, so "pt-BR" yields language pt and country BR,
                // and a third piece becomes the variant.
                StringTokenizer tokenizer =
                        new StringTokenizer(localeString, "-");
                String language = tokenizer.nextToken();

                if (!language.equals("en")) {
                    if (!tokenizer.hasMoreTokens()) {
                        locale = new Locale(language);
                    } else {
                        String country = tokenizer.nextToken();

                        if (!tokenizer.hasMoreTokens()) {
                            locale = new Locale(language, country);
                        } else {
                            String variant = tokenizer.nextToken();

                            locale = new Locale(language, country, variant);
                        }
                    }
                } else {
                    // For English the JVM default is switched to en_US, then restored from
                    // defLocale once the bundle has loaded.
                    Locale.setDefault(new Locale("en", "US"));
                    locale = Locale.getDefault();
                }
            }

            debug.println(1, "Toolkit locale is {0}", locale);

            // Bundle files named I18N are looked up through a class loader built over the
            // toolkit's lib directory.
            ClassLoader cl = PathUtils.createClassLoader(new String[] {
                ToolkitDirs.LIB
            });

            try {
                bundle = ResourceBundle.getBundle("I18N", locale, cl);
                Locale.setDefault(defLocale);
            } catch (MissingResourceException me) {
                Debug.warning("Toolbar resources not found");
            }
        }

        return bundle;
    }

    public static String getString(String key) {
        try {
            return getBundle().getString(key);
        } catch (MissingResourceException mre) {
            Debug.warning("Couldn't find text for resource " + key);
        }

        return key;
    }

    public static String format(String key, Object[] args) {
        // This lookup sits outside the try, so a missing key throws MissingResourceException to
        // the caller, and only formatting failures fall back to the raw text.
        String text = getBundle().getString(key);

        try {
            return MessageFormat.format(text, args);
        } catch (Exception x) {
            Debug.warning("Couldn't format resource " + key);
            debug.println(1, "text = {0}, args = {1}", text,
                          args);
        }

        return text;
    }

    public static String format(String key, Object arg0) {
        return format(key, new Object[] { arg0 });
    }

    public static String format(String key, int value) {
        // The number is turned into a String first, so MessageFormat prints 1234 as 1234 instead
        // of applying locale grouping such as 1,234.
        Object[] args = new String[] { String.valueOf(value) };

        return format(key, args);
    }

    public static String format(String key) {
        return format(key, nullaryArray);
    }

    static java.lang.Class classForName(java.lang.String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (java.lang.ClassNotFoundException x) {
            throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(x);
        }
    }
}
