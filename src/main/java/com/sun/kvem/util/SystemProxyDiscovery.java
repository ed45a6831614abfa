/*
 * Asks the platform's default ProxySelector which proxies it would use for a fixed http URI and
 * reports the first non-null one, or null.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

public class SystemProxyDiscovery extends ProxyDiscovery {

    private static final Debug debug  =
            Debug.create(SystemProxyDiscovery.class);

    public Proxy findProxy() {
        try {
            List proxies = ProxySelector.getDefault().
			    select( new URI("http://java.sun.com") );
            for(Iterator it = proxies.iterator(); it.hasNext();) {
              Proxy proxy = (Proxy) it.next();
              if(proxy != null) {
                  return proxy;
              } 
            }              
        } catch(Throwable t) {
            // Any failure, including a null default selector, is logged and ends in null.
            debug.exception(3, t);
        }
        return null;
    }
}
