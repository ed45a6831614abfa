/*
 * Callback interface with three a overloads, taking a name triple with f attributes, a name triple
 * alone, or a char range given by offset and length; all may throw d.
 */
package org.xml.sax;

public interface e {
    
    void a(String uri, String localName, String qName, f attrs) throws d;
    
    void a(String uri, String localName, String qName) throws d;
    
    void a(char data[], int offset, int length) throws d;
}
