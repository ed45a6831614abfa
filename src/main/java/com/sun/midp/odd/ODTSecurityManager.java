package com.sun.midp.odd;

import com.sun.jme.remoting.CommException;

/**
 * Remote interface for checking whether a client must authenticate with a PIN and for verifying
 * it. Every method can fail with CommException, because calls may cross the remoting channel
 * through the stub and skeleton.
 */
public interface ODTSecurityManager {
    
    /**
     * Returns API version for this implementation. 
     * 
     * @return API version.
     * @throws CommException if communication failure occurs. 
     */
    int getAPIVersion() throws CommException;
    
    /**
     * Checks if this client requires PIN authentication.
     * 
     * @return <code>true</code> if this client requires PIN
     * authentication, <code>false</code> otherwise. 
     * @throws CommException if communication failure occurs.
     */
    boolean requiresPinAuthentication() throws CommException;
    
    /**
     * Verifies if specified PIN is valid PIN for this client.
     * Implementations should always implement finite number of retries
     * of PIN verification.
     * 
     * @param pin PIN to check.
     * @return <code>true</code> if specified PIN is valid PIN for 
     * this client, <code>false</code> otherwise. 
     * @throws CommException if communication failure occurs.
     */
    boolean verifyPin(String pin) throws CommException;

}
