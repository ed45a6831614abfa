/*
 * Turns one browser settings file into a {host, port} array, or null.
 */
package com.sun.kvem.util;

import java.io.File;

public interface ProxySettingsParser {
    String[] parse(File settings);
}
