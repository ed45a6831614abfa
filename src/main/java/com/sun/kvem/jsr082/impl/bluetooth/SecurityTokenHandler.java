package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.midp.security.SecurityToken;

/**
 * Holds the security token that the Bluetooth implementation opens its transport links with.
 */
public final class SecurityTokenHandler {

    /**
     * One token for the whole process, created when the class is loaded.
     */
    private static final SecurityToken token = new SecurityToken();

    private SecurityTokenHandler() {
    }

    public static SecurityToken getSecurityToken() {
        return token;
    }
}
