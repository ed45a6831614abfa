/*
 * Stand-in for the Substance look and feel (org.jvnet.substance, not served in this package): the colours of a
 * theme, from ultra light to ultra dark.
 */
package org.jvnet.substance.color;

import java.awt.Color;

public interface ColorScheme {
    Color getUltraLightColor();

    Color getExtraLightColor();

    Color getLightColor();

    Color getMidColor();

    Color getDarkColor();

    Color getUltraDarkColor();

    Color getForegroundColor();
}
