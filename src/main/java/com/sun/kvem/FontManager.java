/*
 * Caches the fonts described in device properties and gives each one a small integer ID.
 * getFontID(String) tries a bitmap font for "font.<style>", falling back to "font.default". If
 * loading throws IOException, it builds a system font instead. getSystemFontID(Font) wraps an AWT
 * font. Both paths first check a Hashtable keyed by definition or Font, so a font is built once.
 * They then register the font in a Vector, whose index is the ID that getFont(int) maps back.
 */
package com.sun.kvem;

import com.sun.kvem.environment.Debug;

import java.awt.Font;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class FontManager {
	private static final Debug debug = Debug.create(FontManager.class);
	/**
	 * Created eagerly, and the constructor is private, so every caller shares one cache and one ID
	 * list.
	 */
	private static FontManager instance = new FontManager();

	public static FontManager getInstance() {
		return instance;
	}

	private FontManager() {
	}

	/**
	 * Maps a font definition (the property value) or an AWT Font to the EMFont built for it.
	 */
	private Hashtable fonts = new Hashtable();
	private static final String fontKeyDefault = "default";

	// Fonts indexed by their font ID
	private Vector fontList = new Vector();

	private EMFont getFont(Object key) {
		return (EMFont) fonts.get(key);
	}

	private void putFont(Object key, EMFont font) {
		fonts.put(key, font);
	}

	/**
	 * Resolves "font.<styleName>", or "font.default" when that property is absent. It returns the
	 * cached font for the definition value if present; otherwise it builds one from the properties
	 * resource for the key. Returns null when no resource is found.
	 */
	public EMFont getBitmapFont(String styleName) throws IOException {
		String keyFont = "font." + styleName;
		String keyFontDefinition = Device.getProperty(keyFont);
		if (keyFontDefinition == null) {
			keyFont = "font.default";
			keyFontDefinition = Device.getProperty(keyFont);
		}
		EMFont result = null;
		if (keyFontDefinition == null) {
			debug.warning("No font definition found in device property file.");
		} else {
			result = getFont(keyFontDefinition);
		}
		if (result == null) {
			Properties p = Device.getPropertiesResource(keyFont);
			if (p != null) {
				result = new EMBitmapFont(p, Screen.getInstance()
						.getComponent());
				// Cached under the property value, which is the same key the lookup above uses.
				putFont(Device.getProperty(keyFont), result);
			}
		}
		return result;
	}

	private EMFont getSystemFont(String styleName) {
		EMFont result;
		String keyFont = "font." + styleName;
		// Takes the style's own definition, or else the definition of font.default.
		String keyFontDefinition = Device.getProperty(keyFont,
				Device.getProperty("font.default"));
		if (keyFontDefinition == null) {
			result = null;
			debug.warning("No font definition found in device property file.");
		} else {
			result = getFont(keyFontDefinition);
		}
		if (result == null) {
			result = new EMSystemFont(keyFontDefinition, Screen
					.getStaticComponent());
			putFont(keyFontDefinition, result);
		}
		return result;
	}

	/**
	 * Keyed by the Font itself, so equal Font objects share one EMFont.
	 */
	private EMFont getSystemFont(Font font) {
		EMFont result;
		result = getFont(font);
		if (result == null) {
			result = new EMSystemFont(font, Screen.getInstance()
					.getComponent());
			putFont(font, result);
		}
		return result;
	}

	public int getSystemFontID(Font font) {
		EMFont emfont = getSystemFont(font);
		return getFontID(emfont);
	}

	public int getFontID(String styleName) {
		EMFont emfont;
		try {
			emfont = getBitmapFont(styleName);
		} catch (IOException e) {
			// An IOException while loading the bitmap font falls back to a system font for the
			// same style.
			emfont = getSystemFont(styleName);
		}
		return getFontID(emfont);
	}

	// Registers the font on first use and returns its index in the font list
	private int getFontID(EMFont emfont) {
		// IDs are list positions, handed out in order of first registration and never removed. For
		// example, three distinct fonts get 0, 1 and 2, and asking again for the first one returns
		// 0.
		int result = fontList.indexOf(emfont);
		if (result == -1) {
			result = fontList.size();
			fontList.addElement(emfont);
		}
		return result;
	}

	/**
	 * fontID must be one returned by getFontID; any other value makes elementAt throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public EMFont getFont(int fontID) {
		return (EMFont) fontList.elementAt(fontID);
	}

}
