/*
 * Joins device class path entries into one buffer owned by the caller. Each entry is resolved
 * against the device properties and then logged at level 2.
 */
package com.sun.kvem.environment;

import java.io.File;
import java.util.Properties;

class PathProcessor
{
    private final Properties properties;
    private final StringBuffer pathList;
    private final ProfileEnvironment environment;

    PathProcessor( ProfileEnvironment environment, Properties properties, StringBuffer pathList )
    {
        this.environment = environment;
        this.properties = properties;
        this.pathList = pathList;
    }

    void add( String element )
    {
        String resourceFile = DevicePropertyManager.getResourceFile( properties, element ).toString();
        // A separator goes only between entries, so the first entry added to an empty buffer has
        // none.
        if ( pathList.length() > 0 )
            pathList.append( File.pathSeparator );
        pathList.append( resourceFile );
        ProfileEnvironment.debug.println( 2, "    {0}", resourceFile );
    }
}
