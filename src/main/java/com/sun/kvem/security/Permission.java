package com.sun.kvem.security;

import java.util.Vector;

/**
 * A permission entry of a security policy domain: a single API or an alias
 * naming several APIs.
 */
public interface Permission {

    /**
     * Returns the {@link API}s this permission covers.
     */
    Vector getAPIs();
}
