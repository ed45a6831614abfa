package com.sun.kvem.bluetooth;

import java.io.IOException;

/**
 * Thrown when a service record cannot be added to or updated in the SDDB.
 */
public class ServiceRegistrationException extends IOException {

    /**
     * The message goes unchanged to IOException, so callers can catch this as any other I/O
     * failure.
     */
    public ServiceRegistrationException(String msg) {
        super(msg);
    }
}
