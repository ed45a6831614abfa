/*
 * Maps a resource URI to a MIME type using MIME.properties, loaded once from the toolkit's lib
 * directory and shared by all callers under a class-wide lock. An unmapped URI returns an empty
 * string.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MIMETypeHelper {
    
    private static final Debug debug = Debug.create(MIMETypeHelper.class);

    private static Properties p;
    
    public static synchronized String getMIMEType(String resourceURI) {
        try {
            if(p == null) {
                // Because the table is assigned before loading, a load failure leaves it empty or
                // partly filled, and later calls do not retry.
                p = new Properties();
                ClassLoader l = PathUtils.createClassLoader(
                        new String[]{ToolkitDirs.LIB});
                InputStream in = l.getResourceAsStream("MIME.properties");
                if (in == null) {
                    throw new FileNotFoundException("MIME.properties");
                }
                p.load(in);
            }
        } catch (IOException e) {
            debug.exception(1, e);
            Debug.warning("MIME resource file not found");
        }
        
        return p.getProperty(resourceURI, "");  
    }
}
