/*
 * Named group of Permission objects filed under category strings, each category holding its own
 * Vector created on first use; getAPIs flattens the APIs of every permission across all categories
 * into one list.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Domain {
    static Class domainClass;
    private static Debug debug = Debug.create(domainClass == null ? (domainClass = loadClass("com.sun.kvem.security.Domain")) : domainClass);
    /** Domain name */
    private String name;
    /** Hashtable. key = String category, value =Vector of Permission */
    private Hashtable permissions = new Hashtable();

    public Domain(String name) {
        this.name = name;
    }

    /**
     * Returns the category's Vector, creating and storing an empty one on first request, so add
     * never sees null.
     */
    private Vector getPerm(String str) {
        Vector v;
        v = (Vector) permissions.get(str);
        if (v == null) {
            v = new Vector();
            permissions.put(str, v);
        }
        return v;
    }

    public void add(String str, Permission perm) {
        getPerm(str).add(perm);
    }

    /**
     * Builds a new Vector on each call; category order follows Hashtable enumeration rather than
     * insertion, and duplicate APIs are kept.
     */
    public Vector getAPIs() {
        debug.println(3, "Domain: {0} - {1}", name, permissions);
        Vector v = new Vector();
        Enumeration e1 = permissions.elements();
        while(e1.hasMoreElements()) { // all categories
            Enumeration e2 = ((Vector)e1.nextElement()).elements();
            while (e2.hasMoreElements()) { // all permissions
                v.addAll(((Permission) e2.nextElement()).getAPIs());
            }
        }
        return v;
    }

    public String toString() {
        return name;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
        }
    }
}
