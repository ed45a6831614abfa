package com.sun.kvem.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 *  A ClientSession is used by the OBEX profile clients
 *  to send data to a OBEX server.
 *
 *  This interface corresponds to the ClientSession in
 *  the <code>javax.obex</code> package.
 *
 */
public interface ClientSession extends Connection {

    // Public API
    void setAuthenticator(Authenticator auth);
    /**
     * The returned set is filled by the caller and passed to one of the request methods below.
     */
    HeaderSet createHeaderSet();
    void setConnectionID(long id);
    long getConnectionID();
    HeaderSet connect(HeaderSet headers) throws IOException;
    HeaderSet disconnect(HeaderSet headers) throws IOException;
    /**
     * The two flags select moving to the parent folder and creating the folder if it is missing.
     */
    HeaderSet setPath(HeaderSet headers, boolean backup, boolean create)
         throws IOException;
    HeaderSet delete(HeaderSet headers) throws IOException;
    Operation get(HeaderSet headers) throws IOException;
    Operation put(HeaderSet headers) throws IOException;
}
