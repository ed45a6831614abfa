/*
 * Marker interface with no members; g's constructor accepts an instance of it without storing it.
 */
package org.xml.sax;

public interface b {
}
