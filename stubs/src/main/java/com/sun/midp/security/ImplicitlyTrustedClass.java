package com.sun.midp.security;

/**
 * Stand-in for the MIDP interface of system classes that the device VM hands a security token
 * when it loads them.
 */
public interface ImplicitlyTrustedClass {

    void initSecurityToken(SecurityToken token);
}
