/*
 * Named Permission holding a list of API entries: addApi wraps each string in a new API object,
 * getAPIs returns the stored Vector itself, and setApis replaces it.
 */
package com.sun.kvem.security;

import java.util.Vector;

public class Alias implements Permission {
    private String name;
    private Vector apis = new Vector();

    public Alias(String name) {
        this.name = name;
    }

    public void addApi(String api) {
        apis.add(new API(api));
    }

    public Vector getAPIs() {
        return apis;
    }

    // getters. setters
    public java.lang.String getName() {
        return name;
    }

    public void setApis(java.util.Vector v) {
        apis = v;
    }

    public void setName(java.lang.String string) {
        name = string;
    }
}
