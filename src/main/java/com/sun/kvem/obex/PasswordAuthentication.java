package com.sun.kvem.obex;

/**
 *  A user name and password for OBEX authentication (the answer of
 *  Authenticator.onAuthenticationChallenge; the sessions here authenticate nobody).
 *
 *  This class corresponds to the PasswordAuthentication in
 *  the <code>javax.obex</code> package.
 */
public class PasswordAuthentication {
}
