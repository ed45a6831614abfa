/*
 * Supplies a fixed set of Substance look-and-feel colours, each built from a packed 0xRRGGBB
 * integer with full opacity.
 */
package com.sun.kvem.toolbar;

import java.awt.Color;

import org.jvnet.substance.color.ColorScheme;

public class SamsungScheme implements ColorScheme {
    @Override
    public Color getDarkColor() {
        // A new Color object is created on every call.
        return new Color(155);
    }

    @Override
    public Color getExtraLightColor() {
        return new Color(4483046);
    }

    @Override
    public Color getForegroundColor() {
        return new Color(0);
    }

    @Override
    public Color getLightColor() {
        return new Color(2182108);
    }

    @Override
    public Color getMidColor() {
        return new Color(188);
    }

    @Override
    public Color getUltraDarkColor() {
        return new Color(63);
    }

    @Override
    public Color getUltraLightColor() {
        return new Color(16777215);
    }
}
