package com.sun.kvem.netmon.util;

import com.sun.kvem.netmon.SyntaxErrorException;

import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Node;

/**
 * Objects implementing this interface 
 * determine whether other objects are
 * acceptable based on some criteria.
 * It is also able to persist itself in an
 * XML file.
 */

public interface Filter {
    /**
     * returns true if this <code>Filter</code> accepts the object
     * <code>obj</code>, based on the filter's criteria.
     */
    public boolean accept(Object obj);
    
    /**
     * persists itself in an XML file
     */
    public void writeXML(String tab, FileOutputStream fos)
    throws IOException;
    
    /**
     * loads itself from an XML file
     */
    public void readXML(Node node)
    throws SyntaxErrorException;

}
