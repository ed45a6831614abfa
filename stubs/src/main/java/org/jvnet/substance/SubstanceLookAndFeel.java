/*
 * Stand-in for the Substance look and feel (org.jvnet.substance, not served in this package): Swing's Metal look
 * and feel, coloured by the current theme's colour scheme.
 */
package org.jvnet.substance;

import java.awt.Color;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import org.jvnet.substance.color.ColorScheme;
import org.jvnet.substance.theme.SubstanceTheme;

/**
 * Unlike Substance, which paints with its own delegates, this is Metal recoloured from the scheme.
 * setCurrentTheme returns true and takes effect once the look and feel is installed again.
 */
public class SubstanceLookAndFeel extends MetalLookAndFeel {

    public static boolean setCurrentTheme(SubstanceTheme theme) {
        final ColorScheme c = theme.getColorScheme();
        final String name = theme.getDisplayName();
        MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme() {
            public String getName() {
                return name;
            }

            protected ColorUIResource getPrimary1() {
                return ui(c.getDarkColor());
            }

            protected ColorUIResource getPrimary2() {
                return ui(c.getMidColor());
            }

            protected ColorUIResource getPrimary3() {
                return ui(c.getLightColor());
            }

            protected ColorUIResource getSecondary1() {
                return ui(c.getUltraDarkColor());
            }

            protected ColorUIResource getSecondary2() {
                return ui(c.getExtraLightColor());
            }

            protected ColorUIResource getSecondary3() {
                return ui(c.getUltraLightColor());
            }

            protected ColorUIResource getBlack() {
                return ui(c.getForegroundColor());
            }
        });
        return true;
    }

    private static ColorUIResource ui(Color color) {
        return new ColorUIResource(color);
    }

    public String getName() {
        return "Substance";
    }
}
