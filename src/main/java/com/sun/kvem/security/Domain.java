/*
 * Groups Permission objects under type strings in a hashtable, each type mapping to a vector that
 * is made on first use. getAPIs flattens every permission's APIs into one new vector, and toString
 * shows the domain name.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named collection of permissions, grouped by type.
 */
public class Domain {

    /**
     * Debugging support.
     */
    private static Debug debug = Debug.create(Domain.class);

    private Hashtable permissions = new Hashtable();
    private String name;

    public Domain(String name) {
	this.name = name;
    }

    /**
     * Creates and stores an empty vector the first time a type is asked for, so add never meets
     * null; a lookup alone therefore also registers the type.
     */
    private Vector getPerm(String type) {
	Vector v = (Vector)permissions.get(type);
	if (v == null) {
	    v = new Vector();
	    permissions.put(type, v);
	}
	return v;
    }

    public void add(String type, Permission p) {
	getPerm(type).add(p);
    }

    public Vector getAPIs() {
	debug.println(3, "Domain: {0} - {1}",
		      name, permissions);
	Vector v = new Vector();

	// Hashtable order is unspecified, so APIs from different types come back in no fixed order,
	// and duplicates are kept.
	Enumeration ev = permissions.elements();
	while (ev.hasMoreElements()) {
	    Vector perms = (Vector)ev.nextElement();
	    Enumeration ep = perms.elements();
	    while (ep.hasMoreElements()) {
		Permission p = (Permission)ep.nextElement();
		v.addAll(p.getAPIs());
	    }
	}

	return v;
    }

    public String toString() {
	return name;
    }
}
