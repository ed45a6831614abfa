package com.sonyericsson.sdkme.tools;

import java.util.Properties;

/**
 * The attributes of an application descriptor (.jad).
 */
public final class JadDescriptor {

    private final Properties attributes;

    /**
     * The Properties object is kept as passed, not copied.
     */
    public JadDescriptor(Properties attributes) {
        this.attributes = attributes;
    }

    /** True when the descriptor names the suite's jar (MIDlet-Jar-URL). */
    public final boolean hasJarUrl() {
        String url = attributes.getProperty("MIDlet-Jar-URL");
        // A value of only spaces counts as missing, like an absent key.
        return url != null && url.trim().length() > 0;
    }
}
