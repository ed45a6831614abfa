/*
 * A Vector whose text form is every element joined with no separator, for example ["a", "b"] gives
 * "ab". Any element that is not a String causes a ClassCastException.
 */
package com.sun.kvem.netmon.http;

import java.util.Enumeration;
import java.util.Vector;

class ListVector extends Vector {

    public String toString() {
	StringBuffer sb = new StringBuffer();
	Enumeration elements = elements();
	while (elements.hasMoreElements()) {
	    String nextToken = (String) elements.nextElement();
	    sb.append(nextToken);
	}
	return sb.toString();
    }

}
