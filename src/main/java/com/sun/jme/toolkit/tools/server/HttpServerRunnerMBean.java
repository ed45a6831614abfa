/*
 * Management interface exposing only the inherited listener registration operations.
 */
package com.sun.jme.toolkit.tools.server;

import com.sun.jme.toolkit.tools.server.api.ServerListenerApi;

public interface HttpServerRunnerMBean extends ServerListenerApi {
	
}
