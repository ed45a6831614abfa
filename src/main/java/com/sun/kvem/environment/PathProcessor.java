/*
 * Appends resolved resource file paths to a path list buffer that the caller owns, resolving each
 * element through DevicePropertyManager against the given properties.
 */
package com.sun.kvem.environment;

import java.io.File;
import java.util.Properties;

class PathProcessor {

    private final Properties properties;

    private final StringBuffer pathList;

    private final ProfileEnvironment environment;

    PathProcessor(ProfileEnvironment environment,
		  Properties properties,
		  StringBuffer pathList
		  ) {
	this.environment = environment;
	this.properties = properties;
	this.pathList = pathList;
    }

    void add(String element) {
	final String apiClassPath 
            = DevicePropertyManager.getResourceFile(properties, element)
            .toString();

      // The separator goes only between entries, so the first element added to an empty buffer
      // gets no leading separator.
      if (pathList.length() > 0) {
	pathList.append(File.pathSeparator);
      }

      pathList.append(apiClassPath);

      ProfileEnvironment.debug.println(2, "    {0}", apiClassPath);	// NOI18N
    }
}
