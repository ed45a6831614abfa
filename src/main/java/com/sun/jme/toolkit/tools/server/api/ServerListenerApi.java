/*
 * Lets callers register and unregister listeners notified of server requests and responses.
 */
package com.sun.jme.toolkit.tools.server.api;

import com.sun.kvem.tools.http.RequestListener;

public interface ServerListenerApi {
	
	void addRequestListener(RequestListener listener);
	
	void removeRequestListener(RequestListener listener);

}
