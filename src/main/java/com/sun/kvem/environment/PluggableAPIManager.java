/*
 * Keeps a single lazily created manager whose list of pluggable APIs is built once, on creation,
 * from the toolkit API directory. Each file ending in ".jar" is passed to
 * PluggableAPI.loadFromFile; jars that return null are skipped, and an IOException is printed to
 * stderr without stopping the scan. The result is an unmodifiable list.
 */
package com.sun.kvem.environment;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Manadges the Pluggable APIs
 */
 
public class PluggableAPIManager
{
    private static Debug debug = Debug.create(PluggableAPIManager.class);

    // Current pluggable API manager. There is always one, 
    // which is the KVEM pluggable API manager. 
    private static PluggableAPIManager theManager;
    
    
    /** List reprsenting all loaded Pluggable APIs */
    private final List pluggableAPIs;
    
    /**
     * @return unique instance of this class
     */
    public static PluggableAPIManager getInstance() {
        // The directory is scanned only on the first call; jars added or removed later are not
        // seen by the existing manager.
        if (theManager == null) {
            theManager = new PluggableAPIManager();
        }
        return theManager;
    }
    
    /**
     * Returns a list of loaded Pluggable APIs.
     */
    public List getPluggableAPIs() {
        return pluggableAPIs;
    }

    private PluggableAPIManager() {
        this.pluggableAPIs = loadPluggableAPIs(ToolkitDirs.API);
    }
    
    /**
     * The jar suffix is matched case-insensitively, so "X.JAR" also qualifies.
     */
    private static List loadPluggableAPIs(String path) {
        // list only the .jar files
        File[] files = (new File(path)).listFiles(
            new FileFilter() {
                public boolean accept(File file) {
                    return file.getPath().toLowerCase().endsWith(".jar");
                }
            }
        );
        // listFiles returns null when the path is not a readable directory, which here gives an
        // empty API list instead of an error.
        if (files == null) {
            files = new File[0];
        }
        
        LinkedList res = new LinkedList();
        
        for (int i = 0; i < files.length; i++) {
            debug.println(2, "Checking {0} as a pluggable API...",  
                files[i].getAbsolutePath());
            try {
                PluggableAPI api = PluggableAPI.loadFromFile(files[i]);
                if (api != null) {
                    res.add(api);
                    debug.println(1, "{0} loaded as a pluggable API",
                        files[i].getAbsolutePath());
                } else {
                    debug.println(2, "Not a pluggable API!");
                }
            } catch(IOException e) {
                System.err.println("Failed to load " + 
                    files[i].getAbsolutePath() + 
                    " as a pluggable API!");
                System.err.println(e.getMessage());
            }
        }
        
        return Collections.unmodifiableList(res);
    }
}
