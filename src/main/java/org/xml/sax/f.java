/*
 * Indexed view where a returns the entry count, while c and b each return a string for a given
 * index.
 */
package org.xml.sax;

public interface f {

    int a();
    
    String c(int index);
    
    String b(int index);
}
