/*
 * A Filter that accepts every object and saves itself as an empty AcceptAll element. Callers share
 * the single instance returned by instance().
 */
package com.sun.kvem.netmon.util;

import com.sun.kvem.netmon.SyntaxErrorException;

import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Node;

public class AcceptAllFilter implements Filter {
    private static AcceptAllFilter inst = new AcceptAllFilter();
    private byte[] ACCEPT_ALL = "<AcceptAll></AcceptAll>\n".getBytes();
    
    /**
     * Protected so that subclasses can extend it, while other callers use instance().
     */
    protected AcceptAllFilter() {}

    public static AcceptAllFilter instance() {
        return inst;
    }

    public boolean accept(Object obj) { return true; }
    
    public void writeXML(String tab, FileOutputStream fos)
    throws IOException {
        fos.write(tab.getBytes());
        // The written element has no content, because this filter holds no criteria.
        fos.write(ACCEPT_ALL);
    }
    /**
     * There is no state to restore, so the node is ignored.
     */
    public void readXML(Node node)
    throws SyntaxErrorException {
    }
    

}
