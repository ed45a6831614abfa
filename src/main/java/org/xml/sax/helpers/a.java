/*
 * Implementation of e in which each of the three callbacks has an empty body, so a subclass can
 * override only the callbacks it needs and the rest do nothing.
 */
package org.xml.sax.helpers;

import org.xml.sax.d;
import org.xml.sax.e;
import org.xml.sax.f;

public class a implements e {
    
    public void a(String uri, String localName, String qName, f attributes) throws d {
        
    }
    
    public void a(String uri, String localName, String qName) throws d {
        
    }
    
    public void a(char[] ch, int offset, int length) throws d {
        
    }
}
