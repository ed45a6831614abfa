/*
 * Stand-in for the Substance look and feel (org.jvnet.substance, not served in this package): a named theme made
 * from a colour scheme.
 */
package org.jvnet.substance.theme;

import org.jvnet.substance.color.ColorScheme;

public class SubstanceTheme {
    public enum ThemeKind { COLD }

    private final ColorScheme colorScheme;
    private final String displayName;

    /**
     * Kind ignored here; Substance keeps it.
     */
    public SubstanceTheme(ColorScheme colorScheme, String displayName, ThemeKind kind) {
        this.colorScheme = colorScheme;
        this.displayName = displayName;
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public String getDisplayName() {
        return displayName;
    }
}
