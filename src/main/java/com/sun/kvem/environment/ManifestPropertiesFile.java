/*
 * Loads properties from a manifest-format file by reading it through ManifestInputStream into the
 * inherited PropertiesFile; the stream is closed even when loading fails, and the no-argument
 * constructor leaves the set empty.
 */
package com.sun.kvem.environment;

import com.sun.kvem.util.ManifestInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ManifestPropertiesFile extends PropertiesFile {
    private static final Debug debug = Debug.create(ManifestPropertiesFile.class);

    public ManifestPropertiesFile() {}

    public ManifestPropertiesFile(File f) throws IOException {
        ManifestInputStream is = new ManifestInputStream(new FileInputStream(f));
        debug.println(3, "Loading manifest properties from {0}", f.getAbsolutePath());
        try {
            load(is);
        } finally {
            is.close();
        }
    }
}
