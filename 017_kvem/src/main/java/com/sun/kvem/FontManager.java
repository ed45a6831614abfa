/*
 * Hands out fonts by small integer ID and caches them. A name lookup resolves the name through the
 * device property font.<name>, falling back to font.default, and builds an EMBitmapFont from the
 * matching properties resource. If that lookup throws IOException, a system font is built from the
 * property value instead. AWT fonts are wrapped as system fonts keyed by the Font. Each distinct
 * font object is appended to fontList once, and its index there is its ID. The screen component
 * must be set before any font is created, since both font types read from it.
 */
package com.sun.kvem;

import java.awt.Font;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class FontManager {
    private static final Logger LOGGER = Logger.getLogger(FontManager.class);

    /**
     * Static handle set by the most recent constructor call; getInstance returns null until an
     * instance exists.
     */
    private static FontManager instance = null;

    public static FontManager getInstance() {
        return instance;
    }

    public FontManager() {
        instance = this;
    }

    public void setScreenComponent(JComponent screenComponent) {
        this.screenComponent = screenComponent;
    }

    private JComponent screenComponent;
    public static final String FONT_PREFIX = "font.";

    /**
     * Maps a property value or an AWT Font to the font built for it, so repeated lookups return
     * the same object and therefore the same ID.
     */
    private Hashtable fonts = new Hashtable();

    private static final String fontKeyDefault = "default";

    private Vector fontList = new Vector();

    private EMFont getFont(Object key) {
        return (EMFont) this.fonts.get(key);
    }

    private void putFont(Object key, EMFont font) {
        this.fonts.put(key, font);
    }

    /**
     * Return a bitmap font.
     *
     * @param name The name of the font suffixed to '<code>font.</code>'.
     * @throws IOException If the font definition is malformed or
     *                     can not be found.
     */
    public EMFont getBitmapFont(String name)
            throws IOException {

        String fontKey = FONT_PREFIX + name;
        String deviceFontName = Device.getProperty(fontKey);
        // Falls back to font.default when the named key is absent; fontKey switches as well, so
        // the properties resource for the default is the one loaded.
        if (deviceFontName == null) {
            fontKey = FONT_PREFIX + fontKeyDefault;
            deviceFontName = Device.getProperty(fontKey);
        }
        EMFont font = null;
        if (deviceFontName == null) {
            LOGGER.warn("No font definition found in device property file.");
        } else {
            font = getFont(deviceFontName);
        }
        // A font is built only on a cache miss and cached under the property value; a null
        // properties resource leaves the result null.
        if (font == null) {
            Properties fontProperties = Device.getPropertiesResource(fontKey);
            if (fontProperties != null) {
                font = new EMBitmapFont(fontProperties, screenComponent);
                putFont(Device.getProperty(fontKey), font);
            }
        }
        return font;
    }

    /**
     * Return a system font.  This is called when the specified font can't
     * be found in the device file.
     */
    private EMFont getSystemFont(String name) {
        // Uses the value of the named property, or the value of font.default when the name has
        // none.
        String fontName = Device.getProperty("font." + name,
                Device.getProperty("font." + fontKeyDefault));
        EMFont font = null;
        if (fontName == null) {
            LOGGER.warn("No font definition found in device property file.");
        } else {
            font = getFont(fontName);
        }
        if (font == null) {
            font = new EMSystemFont(fontName, screenComponent);
            putFont(fontName, font);
        }
        return font;
    }

    /**
     * Return a system font.
     */
    private EMFont getSystemFont(Font font) {
        EMFont fnt = getFont(font);
        if (fnt == null) {
            fnt = new EMSystemFont(font, screenComponent);
            putFont(font, fnt);
        }
        return fnt;
    }

    public int getSystemFontID(Font font) {
        return getFontID(getSystemFont(font));
    }

    public int getFontID(String name) {
        EMFont font;
        try {
            font = getBitmapFont(name);
        }
        catch (IOException exception) {
            // An IOException from the bitmap lookup sends the same name down the system-font path.
            font = getSystemFont(name);
        }
        return getFontID(font);
    }

    private int getFontID(EMFont font) {
        // indexOf compares with equals, which the font classes shown do not override, so matching
        // is by identity and the caches keep it stable; e.g. fonts A, B, A get IDs 0, 1, 0.
        int fontIx = this.fontList.indexOf(font);
        if (fontIx == -1) {
            fontIx = this.fontList.size();
            this.fontList.addElement(font);
        }
        return fontIx;
    }

    public EMFont getFont(int fontIx) {
        // Only IDs returned by getFontID are valid; any other index makes elementAt throw
        // ArrayIndexOutOfBoundsException.
        return (EMFont) this.fontList.elementAt(fontIx);
    }
}
