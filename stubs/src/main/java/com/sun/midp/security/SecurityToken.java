package com.sun.midp.security;

/**
 * Stand-in for the MIDP security token of the device VM: the token that trusted system classes
 * hold. The Bluetooth and OBEX classes only pass it on; no permission is checked through it here.
 */
public final class SecurityToken {
}
