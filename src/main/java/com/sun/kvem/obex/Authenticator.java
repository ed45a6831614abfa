package com.sun.kvem.obex;

/**
 *  An Authenticator provides callback methods to authenticate
 *  an OBEX Connection challenge or response request.
 *  This interface should be used by class implementing on behalf
 *  of the client service that utilizes OBEX.
 *
 *  This interface corresponds to the Authenticator in
 *  the <code>javax.obex</code> package.
 *
 */
public interface Authenticator {

    // Public API
    PasswordAuthentication onAuthenticationChallenge(String description, boolean isUserIDRequired, boolean isFullAccess);
    /**
     * Returns the secret for the named user; the name bytes come from the peer's authentication
     * response.
     */
    byte[] onAuthenticationResponse(byte[] userName);
}
