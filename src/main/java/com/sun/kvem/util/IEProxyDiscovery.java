/*
 * Reads the current user's browser proxy settings from the Windows registry and turns them into a
 * java.net.Proxy. findProxy returns Proxy.NO_PROXY when the enable flag is anything other than 1,
 * and an HTTP proxy with an unresolved host:port address when it is 1 and the server value parses.
 * It returns null for a missing value, a registry or cast error, a malformed server string or a
 * bad port, and in each of those cases it also stores null in the inherited proxyCache. The
 * direct-connection result is returned without touching proxyCache.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.StringTokenizer;

/**
 * IEProxyDiscovery provides currently configured IE proxy setting
 * Private key must have this structure:
 * <pre>
 *      [HKEY_CURRENT_USER
 *           "Software\Microsoft\Windows\CurrentVersion\Internet Settings"]
 *           "ProxyEnable"=dword:00000000
 *           "ProxyServer"="proxy.example:80"
 * </pre>
 *
 */
public class IEProxyDiscovery extends ProxyDiscovery {

    private static final Debug debug = Debug.create(IEProxyDiscovery.class);

    private static final String IE_SETTINGS_KEY =
            "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    private static final String PROXY_ENABLE = "ProxyEnable";
    private static final String PROXY_SERVER = "ProxyServer";

    public IEProxyDiscovery() {
    }

    public Proxy findProxy() {
        String proxyStr = null;
        String addrStr = null;
        String portStr = null;
        boolean useHttpProxy = true;

        try {
            // get values from registry
            RegistryKey k = RegistryKey.HKEY_CURRENT_USER(IE_SETTINGS_KEY);
            // A value of some other type fails this cast, and the catch below turns that into a
            // null result.
            Integer e = (Integer)k.getValue(PROXY_ENABLE);
            if (e == null) {
                debug.println(3, "Registry: cannot find value " +
                        PROXY_ENABLE);
                proxyCache = null;
                return proxyCache;
            }
            // Only exactly 1 enables the proxy; 0 or any other number means a direct connection.
            useHttpProxy = (1 == e.intValue());

            if (!useHttpProxy) {
                // using direct connection
                debug.println(3, "Direct connection is used");
                return Proxy.NO_PROXY;
            }

            proxyStr = (String)k.getValue(PROXY_SERVER);
        } catch (Exception exc) {
            debug.exception(3, exc);
            proxyCache = null;
            return proxyCache;
        }

        if (proxyStr == null) {
            debug.println(3, "Registry: cannot find value " +
                    PROXY_SERVER);
            proxyCache =  null;
            return proxyCache;
        }

        // StringTokenizer skips empty tokens, so "host:8080" gives host and 8080, ":8080" yields
        // "8080" as the address and no port, and anything after a second colon is ignored.
        StringTokenizer st = new StringTokenizer(proxyStr, ":");
        if (st.hasMoreTokens()) {
            addrStr = st.nextToken();
        }
        if (st.hasMoreTokens()) {
            portStr = st.nextToken();
        }

        // Both parts must be present; for example, a bare "host" with no port gives null rather
        // than a guessed default.
        if (addrStr == null || addrStr.length() == 0 ||
                portStr == null || portStr.length() == 0) {
            // proxy is not properly defined or is not defined at all
            proxyCache = null;
            return proxyCache;
        }

        int p = 0;
        try {
            // convert port string into integer
            p = Integer.parseInt(portStr);
        } catch (NumberFormatException nfe) {
            debug.exception(3, nfe);
            proxyCache = null;
            return proxyCache;
        }

        try {
            // form the proxy object
            proxyCache = new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(addrStr, p));
            debug.println(3, "Proxy discovered: {0}",
                    proxyCache);
        } catch (Exception e) {
            debug.exception(3, e);
            proxyCache = null;
        }

        return proxyCache;
    }

    /**
     * Splits at the first occurrence of ch, for example "a:b:c" with ':' gives {"a", "b:c"}, and
     * returns null for null input, a missing ch, or ch at index 0.
     */
    private String[] toStringArray(String str, char ch) {
        if (str == null) {
            return null;
        }
        int i = str.indexOf(ch);
        if (i > 0) {
            // a basic two item array
            String ret[] = {str.substring(0, i), str.substring(i + 1)};
            return ret;
        } else {
            return null;
        }
    }
}
