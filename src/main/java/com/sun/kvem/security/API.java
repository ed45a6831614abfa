package com.sun.kvem.security;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One API (a dotted name such as javax.microedition.io.Connector.http) named
 * by a security policy.
 */
public class API implements Permission {

    private final String name;

    public API(String name) {
        this.name = name;
    }

    /**
     * Returns the dotted name.
     */
    public String qualifiedName() {
        return name;
    }

    /**
     * Returns the parts of the dotted name.
     */
    public String[] getName() {
        // StringTokenizer skips empty tokens, so "a..b" gives two parts and a leading or trailing
        // dot adds no part.
        StringTokenizer st = new StringTokenizer(name, ".");
        String[] parts = new String[st.countTokens()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = st.nextToken();
        }
        return parts;
    }

    /**
     * Returns a new one-element Vector that holds only this API.
     */
    public Vector getAPIs() {
        Vector v = new Vector();
        v.add(this);
        return v;
    }

    public String toString() {
        return name;
    }
}
